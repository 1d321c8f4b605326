/*
 * Opens help from the main menu, turns its two pages with up and down, and switches the key scheme
 * with right and left. It then leaves help once with '5' and once with the left soft key.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void pagesTurnSchemesSwitchAndBackReturnsToTheMenu() {
        Game.toMenu();
        // With no game yet, continue is skipped, so two downs reach help, item 3.
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press('5');
        Game.waitFor(GameScreen.S_HELP);
        // Seventeen help lines make two pages; they wrap both ways.
        Game.press(Game.DOWN);
        assertEquals(1, GameScreen.scrollOffset);
        Game.press(Game.DOWN);
        assertEquals(0, GameScreen.scrollOffset);
        Game.press(Game.UP);
        assertEquals(1, GameScreen.scrollOffset);
        // Switching the scheme sets keysSwapped and goes back to the first page.
        Game.press(Game.RIGHT);
        assertEquals(1, GameScreen.keysSwapped);
        assertEquals(0, GameScreen.scrollOffset);
        Game.press(Game.LEFT);
        assertEquals(0, GameScreen.keysSwapped);

        Game.press('5');
        Game.waitFor(GameScreen.S_MENU);
        // The menu keeps help selected, so '5' opens it again.
        Game.press('5');
        Game.waitFor(GameScreen.S_HELP);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(GameScreen.S_MENU);
    }
}
