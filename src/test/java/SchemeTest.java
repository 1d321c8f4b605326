/*
 * Switches the control scheme from the menu, checks that keysSwapped is set, then starts a game
 * and checks where the hero ends up after turned moves.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SchemeTest {

    @Test
    public void theOtherSchemeRotatesDirectionsInPlay() {
        Game.toMenu();
        Game.walk(Game.DOWN, Game.DOWN, '5', Game.RIGHT, '5');
        assertEquals(1, GameScreen.keysSwapped);
        // Two steps up return the cursor to the first entry, and three presses of '5' then lead
        // through the story into play.
        Game.walk(Game.UP, Game.UP);
        assertEquals(0, GameScreen.selectedIndex);
        Game.press('5');
        Game.waitFor(GameScreen.S_STORY);
        Game.press('5');
        Game.waitFor(GameScreen.S_GAME);
        Game.press('5');
        // Down moves right, right moves up, up moves left, left moves down.
        Game.walk(Game.DOWN, '8', Game.LEFT);
        Game.assertAt(3, 2);
        Game.walk(Game.RIGHT, Game.UP);
        Game.assertAt(2, 1);
    }
}
