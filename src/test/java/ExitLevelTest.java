/*
 * Reaches level 0's exit while a gem is still in the map and checks that the notice shows and then
 * closes by itself. It then takes the gem, leaves for level 1 and walks that level to its exit,
 * which goes through the ending and about screens back to the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitLevelTest {

    @Test
    public void theExitWaitsForTheGemsThenLeadsOnToTheEnd() {
        Game.newGame();
        // A life is lost first, so the lives count can show that the hero carries into level 1.
        HazardTest.loseALife();
        Game.walk('9', '9', '9', '9', '9', Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT,
            Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT);
        Game.assertAt(14, 6);
        // A gem is left: the notice closes by itself.
        assertTrue(GameScreen.dialogVisible);
        assertEquals(GameWorld.strings[5], GameScreen.dialogText);
        Game.sleep(2600);
        assertFalse(GameScreen.dialogVisible);
        // Tile 7 is item type 3, the gem; while any is left in the map, enter returns before the
        // level id changes.
        assertEquals(0, GameWorld.currentLevelId);

        Game.walk(Game.UP, '1', Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, Game.RIGHT, '9', '9',
            Game.RIGHT, Game.RIGHT);
        Game.waitFor(GameScreen.S_GAME);
        assertEquals(1, GameWorld.currentLevelId);
        // setupLevel builds a new hero only for level 0 or after reset, so the life lost earlier
        // stays lost.
        assertEquals(4, GameSession.hero.lives);
        // Closes level 1's dialog.
        Game.press('5');

        Game.walk(Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT,
            Game.RIGHT, Game.DOWN, Game.DOWN, '7', '7', Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT,
            Game.LEFT, Game.LEFT, Game.DOWN);
        // Level 1's exit goes to the ending rather than to another level, as no later level is
        // left in progress.
        Game.waitFor(GameScreen.S_ENDING);
        Game.waitFor(GameScreen.S_ABOUT);
        Game.waitFor(GameScreen.S_MENU);
    }
}
