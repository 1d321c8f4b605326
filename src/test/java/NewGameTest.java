/*
 * Starts a new game from the menu and checks the first level as it opens. It should be level 0
 * with five lives and the hero on the start tile, with the level text shown as a two-line dialog
 * that the left soft key closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {

    @Test
    public void storyLoadingThenTheFirstLevelWithItsDialog() {
        Game.toMenu();
        Game.press('5');
        Game.waitFor(GameScreen.S_STORY);
        Game.press('5');
        // The level is loaded in the next-level state before play starts.
        Game.waitFor(GameScreen.S_NEXT_LEVEL);
        Game.waitFor(GameScreen.S_GAME);
        assertEquals(0, GameWorld.currentLevelId);
        assertTrue(GameScreen.dialogVisible);
        assertEquals(GameScreen.level.text, GameScreen.dialogText);
        assertEquals(2, GameScreen.splitLines(GameScreen.dialogText).length);
        assertEquals(5, GameSession.hero.lives);
        Game.assertAt(1, 1);
        // Two lines make one page: the left soft key closes it.
        Game.press(Game.LEFT_SOFT);
        assertFalse(GameScreen.dialogVisible);
        assertEquals(GameScreen.S_GAME, GameScreen.currentState);
    }
}
