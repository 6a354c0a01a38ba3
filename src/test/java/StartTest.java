/*
 * Each test starts a game instance through Phone, drives it with key presses and waits on its
 * numeric state, then checks fields, texts and screen pixels. The shared phone field is closed
 * after every test, so each test has to assign it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Jobs 1 to 4: start-up text, language menu, loading screen, main menu over the hub, first play.
 */
public class StartTest
{
    /**
     * Must be non-null when close() runs after the test.
     */
    private Phone phone;

    @After
    public void close()
    {
        phone.close();
    }

    @Test
    public void startShowsTextThenLanguageMenuWithCursor()
    {
        phone = Phone.start();
        assertEquals(1, phone.state());
        // Only the first 22 characters of the trimmed text are compared, so anything after them is
        // ignored.
        assertEquals("Welcome to the island!", phone.text("textData", "textOffsets", 15).trim().substring(0, 22));
        phone.waitState(13);
        assertEquals(5, phone.num("CrocCanvas", "menuGroup"));
        // the cursor icon stands in the bottom-left box
        assertEquals(0xff4500, phone.screen().getRGB(4, 212) & 0xffffff);
    }

    @Test
    public void eachLanguageLoadsItsMenuAndHelpTexts()
    {
        String[] play = {"Play", "Jouer", "Gioca", "Spielen", "Jugar"};
        String[] level = {"Green Meadow", "Pré vert", "Prato verde", "Grüne Wiese", "Prado verde"};
        for (int l = 0; l < 5; l++)
        {
            phone = Phone.inMenu(l);
            assertEquals(play[l], phone.text("textData", "textOffsets", 0));
            assertEquals(level[l], phone.text("helpData", "helpOffsets", 0));
            // The last instance stays open because close() closes it after the test, and closing
            // it here as well would close it twice.
            if (l < 4) phone.close();
        }
    }

    @Test
    public void loadingScreenThenMenuOverHubWithMusicAndWrappingItems()
    {
        phone = Phone.start();
        phone.waitState(13);
        phone.press(Phone.FIRE);
        phone.waitState(2);
        phone.waitState(3);
        assertEquals(0, phone.num("CrocCanvas", "level"));
        Phone.waitFor(() -> phone.num("MidiPlayer", "current") == 6, 10000);
        // the hub map is drawn behind the menu: not only the sky colour in the middle band
        java.awt.image.BufferedImage screen = phone.screen();
        int sky = screen.getRGB(2, 100);
        boolean map = false;
        // Scans the whole 176-pixel row: any pixel that differs from the one at x=2 counts as the
        // map showing.
        for (int x = 0; x < 176; x++) map |= screen.getRGB(x, 100) != sky;
        assertTrue(map);
        // UP gives index 2, and DOWN from 2 gives 0, so the index wraps at both ends.
        phone.press(Phone.UP);
        assertEquals(2, phone.num("CrocCanvas", "menuIndex"));
        phone.press(Phone.DOWN);
        assertEquals(0, phone.num("CrocCanvas", "menuIndex"));
    }

    @Test
    public void playShowsIntroOnlyTheFirstTime()
    {
        phone = Phone.inMenu(0);
        phone.press(Phone.FIRE);
        phone.waitState(11);
        // The first byte of the first menu item is used as the text index, so the label is looked
        // up in the same table as the other menu texts.
        assertEquals("Continue game", phone.text("textData", "textOffsets", ((byte[][]) phone.get("CrocCanvas", "menuItems"))[0][0]));
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(4);
        assertNotEquals(-1, phone.num("Level", "selected"));
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(3);
        assertEquals(0, phone.num("CrocCanvas", "menuGroup"));
        // No wait here: a second FIRE must reach state 4 at once, without passing through state 11
        // again.
        phone.press(Phone.FIRE);
        assertEquals(4, phone.state());
    }
}
