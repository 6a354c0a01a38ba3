import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator's headless phone and works it as a user would: key presses on
 * the default device's codes, the screen painted into an image, and the game's own state read.
 */
public final class Phone
{
    /**
     * Key codes of MicroEmulator's default device.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public final MIDlet midlet;

    private Phone(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    public static Phone start()
    {
        Headless.main(new String[] {"--quiet", "CrocA"});
        // Headless starts the game on its own thread, so the test waits for the CrocA instance.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CrocA"), 10000);
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game again in the same phone, as a user would after quitting. */
    public Phone restart()
    {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // A new instance, told apart from the ended one by identity.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CrocA"), 10000);
        return new Phone(MIDletBridge.getCurrentMIDlet());
    }

    /** Starts the game and picks the language at index language of the menu (0 English). */
    public static Phone inMenu(int language)
    {
        return start().pick(language);
    }

    public Phone pick(int language)
    {
        waitState(13);
        for (int k = 0; k < language; k++) press(DOWN);
        press(FIRE);
        waitState(3);
        return this;
    }

    /** From the main menu: Play, past the intro the first time, into the hub. */
    public Phone play()
    {
        press(FIRE);
        // State 11 appears only the first time; the left soft key goes past it.
        if (state() == 11) press(SOFT_LEFT);
        waitState(4);
        return this;
    }

    /** Steps along a path of directions: D down, R right, U up, L left. */
    public void walk(String path)
    {
        for (char c : path.toCharArray())
        {
            // Stops at the first step that leaves play, such as a door or a fall.
            if (state() != 4) return;
            int dir = "DRUL".indexOf(c);
            step(new int[] {DOWN, RIGHT, UP, LEFT}[dir], dir);
        }
    }

    /** Text k of a glyph-index text table, decoded by the game's own decodeText. */
    public String text(String data, String offsets, int k)
    {
        try
        {
            short[] o = (short[]) get("CrocCanvas", offsets);
            java.lang.reflect.Method m = midlet.getClass().getClassLoader().loadClass("CrocCanvas").getDeclaredMethod("decodeText", byte[].class, int.class, int.class);
            m.setAccessible(true);
            // Text k runs from offset k to offset k + 1, so the table has one offset more than
            // there are texts.
            return new String((char[]) m.invoke(null, get("CrocCanvas", data), o[k], o[k + 1]));
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Ends the game as the phone does (destroyApp). */
    public void close()
    {
        try
        {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    public static void waitFor(BooleanSupplier condition, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            sleep(5);
        }
    }

    public static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            throw new RuntimeException(e);
        }
    }

    public Canvas canvas()
    {
        return (Canvas) Display.getDisplay(midlet).getCurrent();
    }

    /** Holds a key until the game has taken it (a menu clears it), or until condition holds. */
    public void hold(int code, BooleanSupplier condition)
    {
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
        // The press reaches the canvas through the phone's event queue.
        sleep(30);
        waitFor(condition, 5000);
        // Quitting ends the MIDlet before the key comes up.
        if (MIDletBridge.getMIDletAccess(midlet).getDisplayAccess() != null)
        {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(code);
        }
        sleep(20);
    }

    public void holdFor(int code, long millis)
    {
        long end = System.currentTimeMillis() + millis;
        hold(code, () -> System.currentTimeMillis() > end);
    }

    public void press(int code)
    {
        // Waits until the game clears the key, so the next press counts as new.
        hold(code, () -> num("CrocCanvas", "pressedKey") == -66);
    }

    public void waitState(int state)
    {
        try
        {
            waitFor(() -> state() == state, 10000);
        }
        catch (AssertionError e)
        {
            // The failure message shows the state the game is stuck in.
            throw new AssertionError("state " + state() + ", not " + state);
        }
    }

    public int state()
    {
        return num("CrocCanvas", "screenState");
    }

    public Object get(String owner, String name)
    {
        try
        {
            Field f = midlet.getClass().getClassLoader().loadClass(owner).getDeclaredField(name);
            f.setAccessible(true);
            // Reads static fields only, through the game's own class loader.
            return f.get(null);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    public int num(String owner, String name)
    {
        return ((Number) get(owner, name)).intValue();
    }

    public int buffer(int index)
    {
        // Buffer values are signed bytes.
        return ((byte[]) get("ByteChunks", "buffer"))[index];
    }

    /** A field of the steered mover. */
    public int actor(String name)
    {
        try
        {
            Object[] actors = (Object[]) get("Level", "actors");
            Object actor = actors[num("Level", "selected")];
            // The field must be a public int of the mover.
            return actor.getClass().getField(name).getInt(actor);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /** Turns the actor to dir (0 down, 1 right, 2 up, 3 left), then steps once and waits. */
    public void step(int code, int dir)
    {
        waitFor(() -> actor("moving") == 0, 5000);
        // The first hold only turns the actor; the second starts the step.
        hold(code, () -> actor("dir") == dir);
        hold(code, () -> actor("moving") == 1);
        // A step ends once the mover stands still on its floor, or when play ends, as on a fall or
        // a level end.
        waitFor(() -> state() != 4 || actor("moving") == 0 && actor("pos") == actor("floor"), 5000);
    }

    /** What the screen shows now. */
    public BufferedImage screen()
    {
        Image image = Image.createImage(176, 220);
        try
        {
            // Paints straight into an off-screen image rather than waiting for the display to
            // repaint.
            canvas().getClass().getMethod("paint", javax.microedition.lcdui.Graphics.class).invoke(canvas(), image.getGraphics());
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
        int[] rgb = new int[176 * 220];
        image.getRGB(rgb, 0, 176, 0, 0, 176, 220);
        BufferedImage out = new BufferedImage(176, 220, BufferedImage.TYPE_INT_RGB);
        out.setRGB(0, 0, 176, 220, rgb, 0, 176);
        return out;
    }
}
