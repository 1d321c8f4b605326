/*
 * Plays part of level 0, quits to the menu, continues the level, then starts a new game through
 * its confirm prompt. It checks that the new game clears the last item, the item counts and the
 * progress of every level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AfterGameTest {

    @Test
    public void continueRestartsTheLevelAndNewGameAsksThenStartsOver() {
        Game.newGame();
        Game.press(Game.RIGHT);
        assertEquals(1, GameSession.itemCounts[0]);
        // The right soft key opens the pause menu, where two downs reach main menu, item 2.
        Game.walk(Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, '5');
        Game.waitFor(GameScreen.S_MENU);

        // Continue is there now, below new game.
        Game.walk(Game.DOWN, '5');
        Game.waitFor(GameScreen.S_NEXT_LEVEL);
        Game.waitFor(GameScreen.S_GAME);
        Game.assertAt(1, 1);
        // Continuing reloads the level, so the item picked at (2, 1) is back; tiles are row-major
        // in a map 16 wide.
        assertEquals(4, GameScreen.level.tiles[16 + 2]);

        // The first '5' closes the level's dialog before the pause menu is opened.
        Game.walk('5', Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, '5');
        Game.waitFor(GameScreen.S_MENU);
        Game.press('5');
        Game.waitFor(GameScreen.S_CONFIRM_NEW);
        // The left soft key declines and keeps the old game; the right soft key confirms.
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(GameScreen.S_MENU);
        Game.press('5');
        Game.waitFor(GameScreen.S_CONFIRM_NEW);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(GameScreen.S_STORY);
        assertEquals(-1, GameSession.pickedItem);
        assertArrayEquals(new int[4], GameSession.itemCounts);
        assertArrayEquals(new int[GameWorld.progress.length], GameWorld.progress);
    }
}
