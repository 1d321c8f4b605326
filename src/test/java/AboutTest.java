/*
 * Walks the main menu to the about screen, checks the about text for the version marker and waits
 * for the screen to go back to the menu by itself.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {

    @Test
    public void aboutScrollsWithTheJadVersionThenTheMenuComesBack() {
        Game.toMenu();
        // From new game, two presses of up wrap past exit to about, item 4.
        Game.press(Game.UP);
        Game.press(Game.UP);
        Game.press('5');
        Game.waitFor(GameScreen.S_ABOUT);
        assertTrue(GameWorld.strings[1], GameWorld.strings[1].contains("|VERSION 1.0|"));
        Game.waitFor(GameScreen.S_MENU);
    }
}
