/*
 * Each test starts the game in a fresh headless phone with English picked, presses keys through
 * Phone and checks the game's own static fields read by reflection: menu group and index, the menu
 * item byte tables, the sound flag, the music track and players, and the trigger buffer. Menu
 * groups seen here are 0 the main menu, 1 the pause menu, 2 options, 3 the new game question and 4
 * the quit question.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Jobs 11, 12 and 16: options, quit, and the canvas hidden during play.
 */
public class MenuTest
{
    private Phone phone;

    @After
    public void close()
    {
        // The quit test ends the MIDlet itself, so destroyApp is only sent while this test's
        // MIDlet is still the current one.
        if (MIDletBridge.getCurrentMIDlet() == phone.midlet) phone.close();
    }

    private byte[][] items()
    {
        return (byte[][]) phone.get("CrocCanvas", "menuItems");
    }

    @Test
    public void soundSwitchesOffAndOnInOptions()
    {
        phone = Phone.inMenu(0);
        // Track 6 is the track playing in the menu once it has started.
        Phone.waitFor(() -> phone.num("MidiPlayer", "current") == 6, 10000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.num("CrocCanvas", "menuGroup"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Down and fire on the second options item turn sound off: the flag drops, that item's
        // second byte changes and the menu track's player is no longer started.
        assertEquals(false, phone.get("CrocCanvas", "soundOn"));
        assertEquals(3, items()[2][1]);
        assertNotEquals(Player.STARTED, ((Player[]) phone.get("MidiPlayer", "players"))[6].getState());
        // Fire again switches sound back on, and the menu track plays again.
        phone.press(Phone.FIRE);
        assertEquals(2, items()[1][1]);
        Phone.waitFor(() -> phone.num("MidiPlayer", "current") == 6, 10000);
    }

    @Test
    public void onlyTheLastOfTwoQuickTracksPlaysAndStops() throws Exception
    {
        phone = Phone.inMenu(0);
        Phone.waitFor(() -> phone.num("MidiPlayer", "current") == 6, 10000);
        Player[] players = (Player[]) phone.get("MidiPlayer", "players");
        Class<?> midi = phone.midlet.getClass().getClassLoader().loadClass("MidiPlayer");
        java.lang.reflect.Method play = midi.getMethod("play", int.class, int.class), stop = midi.getMethod("stopCurrent");
        for (int k = 0; k < 3; k++)
        {
            // Two requests in a row: after 300 ms only track 8, the later one, is current, and
            // track 7's player is not left started.
            play.invoke(null, 7, -1);
            play.invoke(null, 8, -1);
            Phone.sleep(300);
            assertEquals(8, phone.num("MidiPlayer", "current"));
            assertNotEquals(Player.STARTED, players[7].getState());
            // as sound switched off at once after a track was asked for
            play.invoke(null, 7, -1);
            // stopCurrent right after a request must leave no player started, the one just asked
            // for included.
            stop.invoke(null);
            Phone.sleep(300);
            for (Player p : players) assertNotEquals(Player.STARTED, p.getState());
        }
    }

    @Test
    public void newGameAsksThenResetsProgress()
    {
        phone = Phone.inMenu(0).play();
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(3);
        // A menu opened from the hub starts with item code 18, where the start menu shows 0.
        assertEquals(18, items()[0][0]);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        // Up then fire reaches the new game item, which asks first in group 3.
        phone.press(Phone.FIRE);
        assertEquals(3, phone.num("CrocCanvas", "menuGroup"));
        phone.press(Phone.FIRE);
        // "no" goes back to the options at the new game item
        assertEquals(2, phone.num("CrocCanvas", "menuGroup"));
        assertEquals(2, phone.num("CrocCanvas", "menuIndex"));
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        // This time up selects yes: progress is reset, the menu goes back to group 0 with a first
        // item of 0, and buffer value 201 is 1.
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> phone.num("CrocCanvas", "menuGroup") == 0, 5000);
        assertEquals(0, items()[0][0]);
        assertEquals(1, phone.buffer(201));
    }

    @Test
    public void quitNoReturnsAndYesSavesAndEnds() throws Exception
    {
        phone = Phone.inMenu(0);
        phone.press(Phone.UP);
        // Up then fire reaches quit, which asks first in group 4; fire on the answer shown is no
        // and lands back on quit at index 2.
        phone.press(Phone.FIRE);
        assertEquals(4, phone.num("CrocCanvas", "menuGroup"));
        phone.press(Phone.FIRE);
        assertEquals(0, phone.num("CrocCanvas", "menuGroup"));
        assertEquals(2, phone.num("CrocCanvas", "menuIndex"));
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        // Yes saves before ending: the game asks the MIDlet to stop and the croc_data record store
        // holds one record.
        phone.press(Phone.FIRE);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != phone.midlet, 5000);
        assertEquals(true, phone.get("CrocCanvas", "stopRequested"));
        assertEquals(1, MIDletBridge.getRecordStoreManager().openRecordStore("croc_data", false).getNumRecords());
    }

    @Test
    public void hidingTheCanvasInPlayPausesAndStopsSound()
    {
        phone = Phone.inMenu(0).play();
        phone.hold('5', () -> phone.num("MidiPlayer", "current") == 7);
        Player jump = ((Player[]) phone.get("MidiPlayer", "players"))[7];
        // Showing another displayable hides the canvas while the jump sound, track 7, plays; the
        // game must drop into menu state 3, group 1, and stop that sound.
        Display.getDisplay(phone.midlet).setCurrent(new Form("call"));
        Phone.waitFor(() -> phone.state() == 3, 3000);
        assertEquals(1, phone.num("CrocCanvas", "menuGroup"));
        assertNotEquals(Player.STARTED, jump.getState());
    }
}
