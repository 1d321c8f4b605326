/*
 * Steps the hero onto the hazard below the start tile until lives run out. It checks where the
 * hero comes back after one loss, then takes both game-over choices: the right soft key restarts
 * level 0 with five lives, the left soft key goes to the menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HazardTest {

    /** Three steps onto the hazard below the start cost a life. */
    static void loseALife() {
        // Each down enters the hazard and costs a hit point, and up steps back off so the next
        // down enters it again; two hits take 3 hit points to 1.
        Game.walk(Game.DOWN, Game.UP, Game.DOWN, Game.UP);
        assertEquals(1, GameSession.hero.hitPoints);
        Game.press(Game.DOWN);
        assertEquals(GameWorld.strings[23], GameScreen.toastText);
        // On the last life the death ends in game over, not back in play, so the caller waits for
        // that state instead.
        if (GameSession.hero.lives > 1) {
            Game.waitFor(GameScreen.S_DEATH_FADE);
            Game.waitFor(GameScreen.S_GAME);
        }
    }

    @Test
    public void hitsCostLivesThenGameOverRestartsOrLeaves() {
        Game.newGame();
        loseALife();
        // Half a heart less; back on the start tile with full hit points.
        assertEquals(4, GameSession.hero.lives);
        assertEquals(3, GameSession.hero.hitPoints);
        Game.assertAt(1, 1);
        for (int i = 0; i < 4; i++) {
            loseALife();
        }
        Game.waitFor(GameScreen.S_GAME_OVER);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(GameScreen.S_GAME);
        assertEquals(5, GameSession.hero.lives);
        assertEquals(0, GameWorld.currentLevelId);

        // Closes the restarted level's dialog.
        Game.press('5');
        for (int i = 0; i < 5; i++) {
            loseALife();
        }
        Game.waitFor(GameScreen.S_GAME_OVER);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(GameScreen.S_MENU);
    }
}
