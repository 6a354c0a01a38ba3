/*
 * Each test starts in the hub in English and plays with Phone's key presses, checking the actor's
 * col, row and pos, the screen state, the menu item and index, the trigger buffer and the loaded
 * map's width. Screen states waited for here are 4 play, 8 help, 9 level end, 10 fail, 12 a door's
 * intro and 3 the menu. The helpers chain: enterLevel reaches a door's intro and confirms it, and
 * finishLevelOne builds on it to play level 1 to its exit and back to the hub.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 5 to 10, 13 and 14: steering, hub doors, level items, level end, fail, pause, the other
 * episode and the bonus level, played with keys from the hub of episode 2.
 */
public class PlayTest
{
    private Phone phone;

    @Before
    public void open()
    {
        phone = Phone.inMenu(0).play();
    }

    @After
    public void close()
    {
        phone.close();
    }

    /** Walks onto a hub door and enters its level. */
    static void enterLevel(Phone p, String toDoor, int level)
    {
        // The walk stops on the door, whose intro (state 12) names the level before soft left
        // enters it.
        p.walk(toDoor);
        p.waitState(12);
        assertEquals(level, p.num("CrocCanvas", "level"));
        p.press(Phone.SOFT_LEFT);
        p.waitState(4);
    }

    static void enterLevelOne(Phone p)
    {
        enterLevel(p, "DD", 1);
    }

    /** Plays level 1 along its top row to the exit, through the end help, back to the hub. */
    static void finishLevelOne(Phone p, String toDoor, int endItem)
    {
        enterLevel(p, toDoor, 1);
        p.walk("RRRRRRRRR");
        p.waitState(8);
        assertEquals(endItem, p.num("CrocCanvas", "selectedItem"));
        while (p.state() == 8) p.press(Phone.SOFT_LEFT);
        assertEquals(9, p.state());
        p.press(Phone.SOFT_LEFT);
        p.waitState(4);
        assertEquals(0, p.num("CrocCanvas", "level"));
    }

    private void at(int col, int row, int pos)
    {
        // Joined into one string so a failure shows col, row and pos together.
        assertEquals(col + "," + row + "," + pos, phone.actor("col") + "," + phone.actor("row") + "," + phone.actor("pos"));
    }

    @Test
    public void steerTurnsStepsJumpsClimbsFallsAndIsBlocked()
    {
        enterLevelOne(phone);
        // Up from another facing only turns the actor; it stays at (1,1) on height 24, and holding
        // up for half a second still leaves it there, blocked.
        phone.hold(Phone.UP, () -> phone.actor("dir") == 2);
        at(1, 1, 24);
        phone.holdFor(Phone.UP, 500);
        at(1, 1, 24);
        phone.walk("DD");
        at(1, 3, 24);
        // a jump clears the pit east of (1,3)
        phone.hold(Phone.RIGHT, () -> phone.actor("dir") == 1);
        // Key 5 jumps two cells east, from (1,3) to (3,3), and play goes on.
        phone.hold('5', () -> phone.actor("moving") == 1);
        Phone.waitFor(() -> phone.actor("moving") == 0 && phone.actor("pos") == phone.actor("floor"), 5000);
        at(3, 3, 24);
        assertEquals(4, phone.state());
        // the hole at (7,3) blocks
        phone.walk("RRR");
        phone.holdFor(Phone.RIGHT, 500);
        at(6, 3, 24);
        // Up twice and right twice climb to (8,1) at height 36; one step down drops to (8,2) back
        // at 24.
        phone.walk("UURR");
        at(8, 1, 36);
        phone.walk("D");
        at(8, 2, 24);
        // The level's triggers leave buffer value 0 at 2 and value 1 at 1.
        assertEquals(2, phone.buffer(0));
        assertEquals(1, phone.buffer(1));
    }

    @Test
    public void hubDoorShowsIntroThenStaysOrEnters()
    {
        phone.walk("DD");
        phone.waitState(12);
        assertEquals(1, phone.num("CrocCanvas", "level"));
        // Soft right at the intro stays in the hub; after a step up and back the same door asks
        // again and 5 enters, loading level 1's 12 column map.
        phone.press(Phone.SOFT_RIGHT);
        Phone.sleep(500);
        assertEquals(4, phone.state());
        assertEquals(0, phone.num("CrocCanvas", "level"));
        phone.walk("UD");
        phone.waitState(12);
        phone.press('5');
        phone.waitState(4);
        assertEquals(1, phone.num("CrocCanvas", "level"));
        assertEquals(12, phone.num("Level", "width"));
    }

    @Test
    public void helpSignArrowItemPickUpsAndBonus()
    {
        phone.walk("R");
        // Fire facing the sign opens its help, item 1; soft left then soft right lead back to
        // play.
        phone.hold(Phone.FIRE, () -> phone.state() == 8);
        assertEquals(1, phone.num("CrocCanvas", "selectedItem"));
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(4);
        phone.walk("LLL");
        Phone.waitFor(() -> phone.num("CrocCanvas", "animTimer") > 0, 2000);
        // the blinking arrow switches between the stored image and its mirror
        Image[] arrow = (Image[]) phone.get("CrocCanvas", "menuImages");
        // Row 5 of the arrow's two images must mirror each other; requiring pixels 4 and 11 to
        // differ keeps an evenly coloured row from passing.
        int[] plain = new int[16];
        int[] mirrored = new int[16];
        arrow[0].getRGB(plain, 0, 16, 0, 5, 16, 1);
        arrow[1].getRGB(mirrored, 0, 16, 0, 5, 16, 1);
        for (int x = 0; x < 16; x++) assertEquals(plain[x], mirrored[15 - x]);
        assertNotEquals(plain[4], plain[11]);
        // Reaching the arrow selects item 9; soft right opens its help at index 2 and soft right
        // again returns to play.
        assertEquals(9, phone.num("CrocCanvas", "selectedItem"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(8);
        assertEquals(2, phone.num("CrocCanvas", "menuIndex"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(4);
        enterLevel(phone, "DRRD", 1);
        // The first pick-ups set buffer value 0 to 1 and value 1 to 2 and take mover 1 off the
        // map, leaving null in movers; two more steps reach the bonus, setting values 2 and 14 to
        // 1.
        phone.walk("RR");
        assertEquals(1, phone.buffer(0));
        assertEquals(2, phone.buffer(1));
        assertNull(((Object[]) phone.get("Level", "movers"))[1]);
        phone.walk("RR");
        assertEquals(1, phone.buffer(2));
        assertEquals(1, phone.buffer(14));
    }

    @Test
    public void levelEndRecordsScoreInTheMenuTotal()
    {
        finishLevelOne(phone, "DD", 21);
        // Finishing stores a score of 2 in levelScores slot 10 and in the menu total, buffer value
        // 202.
        assertEquals(2, ((byte[]) phone.get("CrocCanvas", "levelScores"))[10]);
        assertEquals(2, phone.buffer(202));
        // the bonus counts once: played again, it shows but does not add to the counter
        enterLevelOne(phone);
        phone.walk("RRRR");
        assertEquals(1, phone.buffer(2));
        assertEquals(1, phone.buffer(14));
    }

    @Test
    public void fallingIntoThePitOrMeetingTheWalkerFails()
    {
        enterLevelOne(phone);
        // Down, down, right steps into the pit: the fail screen (state 10), whose soft left goes
        // to the menu with the level back at 0.
        phone.walk("DDR");
        phone.waitState(10);
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(3);
        assertEquals(0, phone.num("CrocCanvas", "level"));
        phone.play();
        enterLevelOne(phone);
        // The walker moves by itself, so the wait allows up to 20 seconds for it to reach the
        // actor.
        phone.walk("RRRRDDDDD");
        Phone.waitFor(() -> phone.state() == 10, 20000);
    }

    @Test
    public void pauseMenuInLevelAndMainMenuInHub()
    {
        // In the hub soft left opens the main menu, group 0, and fire on its first item resumes;
        // in a level it opens the pause menu, group 1.
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(3);
        assertEquals(0, phone.num("CrocCanvas", "menuGroup"));
        phone.press(Phone.FIRE);
        enterLevelOne(phone);
        phone.press(Phone.SOFT_LEFT);
        assertEquals(1, phone.num("CrocCanvas", "menuGroup"));
        phone.press(Phone.FIRE);
        assertEquals(4, phone.state());
        // In the pause menu the second item turns sound off and the third leaves the level for the
        // hub, whose map is 9 columns wide.
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals(false, phone.get("CrocCanvas", "soundOn"));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitState(4);
        assertEquals(0, phone.num("CrocCanvas", "level"));
        assertEquals(9, phone.num("Level", "width"));
    }

    @Test
    public void episodeDoorLoadsTheOtherEpisodeAndBack()
    {
        // Holds the tileSets array, so the checks below find tileSet pointing at the slot of the
        // episode loaded, index episode minus 1.
        Object[] sets = (Object[]) phone.get("Level", "tileSets");
        phone.walk("DRRD");
        Phone.waitFor(() -> phone.num("CrocCanvas", "episode") == 1 && phone.state() == 4, 10000);
        // Help text 0 is now episode 1's, decoded by the game's own code.
        assertEquals("Sand Dunes", phone.text("helpData", "helpOffsets", 0));
        assertSame(sets[0], phone.get("Level", "tileSet"));
        at(4, 2, 24);
        // episode 1 has its own items: the sign is item 25, the level end item 43
        phone.walk("R");
        phone.hold(Phone.FIRE, () -> phone.state() == 8);
        assertEquals(25, phone.num("CrocCanvas", "selectedItem"));
        assertEquals(0, phone.num("CrocCanvas", "menuIndex"));
        phone.press(Phone.SOFT_RIGHT);
        phone.waitState(4);
        // Episode 1's level 1 is reached by another path, ends with item 43, and stores its score
        // in levelScores slot 1 and buffer value 13.
        finishLevelOne(phone, "LDD", 43);
        assertEquals(2, ((byte[]) phone.get("CrocCanvas", "levelScores"))[1]);
        assertEquals(1, phone.buffer(13));
        phone.walk("DRRD");
        Phone.waitFor(() -> phone.num("CrocCanvas", "episode") == 2 && phone.state() == 4, 10000);
        assertSame(sets[1], phone.get("Level", "tileSet"));
    }

    @Test
    public void bonusDoorLoadsLevelNineWithItsTypes()
    {
        enterLevel(phone, "DLLD", 9);
        // The bonus level's types are read into slot 39 onward; byte 4 of the first one's five
        // attribute bytes must be 13.
        assertEquals(13, ((byte[]) phone.get("Mover", "attributes"))[39 * 5 + 4]);
        phone.walk("RRRR");
        // This level goes straight to the level end screen without help pages, and soft left
        // returns to the hub.
        phone.waitState(9);
        assertEquals(1, phone.buffer(0));
        phone.press(Phone.SOFT_LEFT);
        phone.waitState(4);
        assertEquals(0, phone.num("CrocCanvas", "level"));
    }
}
