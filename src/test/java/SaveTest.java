/*
 * Plays level one, walks on until episode 1 is reached, then presses a fixed sequence of
 * soft-left, direction and fire keys before restarting. The fields and buffer entries read
 * afterwards come from the new instance, so they can only match if the first session's values were
 * stored and loaded back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 15: episode, scores, counters and the sound flag survive a restart.
 */
public class SaveTest
{
    @Test
    public void progressSurvivesQuitAndRestart()
    {
        Phone phone = Phone.inMenu(0).play();
        PlayTest.finishLevelOne(phone, "DD", 21);
        phone.walk("DRRD");
        // The key presses below must start from episode 1 in state 4, so this blocks until both
        // hold, with a 10000 limit.
        Phone.waitFor(() -> phone.num("CrocCanvas", "episode") == 1 && phone.state() == 4, 10000);
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        // Every assertion after this reads from the restarted instance, not from the first one.
        Phone again = phone.restart().pick(0);
        assertEquals(1, again.num("CrocCanvas", "episode"));
        assertEquals(false, again.get("CrocCanvas", "soundOn"));
        assertEquals(2, ((byte[]) again.get("CrocCanvas", "levelScores"))[10]);
        assertEquals(2, again.buffer(202));
        assertEquals(1, again.buffer(14));
        assertEquals(1, again.buffer(213));
        assertEquals(18, ((byte[][]) again.get("CrocCanvas", "menuItems"))[0][0]);
        again.close();
    }
}
