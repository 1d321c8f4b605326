/*
 * Launches the game and waits through each opening screen in turn, answering the sound prompt with
 * the right soft key, then checks that the menu opens with sound on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void splashStartTextSoundPromptTitleThenMenu() {
        Game.start();
        Game.waitFor(GameScreen.S_INIT);
        Game.waitFor(GameScreen.S_START_TEXT);
        // The start text scrolls by itself into the sound prompt.
        Game.waitFor(GameScreen.S_SOUND_OPT);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(GameScreen.S_MENU);
        assertTrue(GameScreen.soundOn);
        assertTrue(GameScreen.firstRun);
        // The first '5' on the menu clears the first-run flag and leaves the cursor on the top
        // entry.
        Game.press('5');
        assertEquals(false, GameScreen.firstRun);
        assertEquals(0, GameScreen.selectedIndex);
    }
}
