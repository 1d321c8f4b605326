/*
 * Each test builds its own 4x2 world, makes its hero the shared GameSession.hero and feeds
 * GameWorld.step one key mask per call, then reads the statics that step left behind. From the
 * moves traced below, bit 1 is left, 2 right, 4 up, 8 down, 0x40 up-right and 0x80 down-right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of one step of play, on a small map with no walls round it, the frame loop held. */
public class StepTest {

    @BeforeClass
    public static void start() {
        Game.toMenu();
        GameScreen.paused = true;
        Game.sleep(200);
    }

    // Row 0: floor, hazard, exit, floor; row 1: wall, item 0, gem, floor.
    static GameWorld world(int heroX, int heroY) {
        GameWorld w = new GameWorld();
        w.width = 4;
        w.height = 2;
        // Row-major, so the index is y * 4 + x: tile 5 is (1,1) and tile 6 is (2,1).
        w.tiles = new byte[] {0, 2, 3, 0, 1, 4, 7, 0};
        GameSession hero = new GameSession();
        hero.maxHitPoints = 3;
        hero.hitPoints = 3;
        hero.lives = 5;
        hero.moveTo(heroX, heroY);
        GameSession.hero = hero;
        w.follow(hero);
        return w;
    }

    static void step(GameWorld w, int keys) {
        GameScreen.pressedKeys = keys;
        GameScreen.heldKeys = keys;
        w.step();
        // Clearing the held mask means no key counts as held between calls; pressedKeys is
        // overwritten by the next call anyway.
        GameScreen.heldKeys = 0;
    }

    @Test
    public void theMapEdgeAndWallsStopTheHero() {
        GameWorld w = world(0, 0);
        step(w, 1);
        step(w, 4);
        step(w, 0x10);
        step(w, 8);
        Game.assertAt(0, 0);
        // Down-right from (0,0) lands on the item at (1,1); left and right together then leave the
        // hero there.
        step(w, 0x80);
        Game.assertAt(1, 1);
        step(w, 3);
        Game.assertAt(1, 1);
    }

    @Test
    public void itemsArePickedAndTheExitWaitsForEveryGem() {
        GameWorld w = world(0, 0);
        GameWorld.currentLevelId = 0;
        GameSession.itemCounts = new int[4];
        step(w, 0x80);
        assertEquals(0, GameSession.pickedItem);
        assertEquals(0, w.tiles[5]);
        assertEquals(GameWorld.strings[22], GameScreen.toastText);

        GameScreen.currentState = GameScreen.S_GAME;
        // Up-right from (1,1) reaches the exit while the gem at (2,1) remains, so a centred dialog
        // shows and play goes on.
        step(w, 0x40);
        assertTrue(GameScreen.dialogVisible);
        assertTrue(GameScreen.textCentered);
        assertEquals(GameWorld.strings[5], GameScreen.dialogText);
        assertEquals(GameScreen.S_GAME, GameScreen.currentState);

        // Down from the exit picks the gem, tile 7, counted as item 3.
        step(w, 8);
        assertEquals(3, GameSession.pickedItem);
        assertEquals(1, GameSession.itemCounts[3]);
        step(w, 4);
        assertEquals(1, GameWorld.currentLevelId);
        assertEquals(GameScreen.S_NEXT_LEVEL, GameScreen.currentState);
        // From the last level the exit leads to the closing text.
        step(w, 1);
        step(w, 2);
        assertEquals(1, GameWorld.currentLevelId);
        assertEquals(GameScreen.S_ENDING, GameScreen.currentState);
    }

    @Test
    public void theThirdHazardHitKillsTheHero() {
        GameWorld w = world(0, 0);
        GameScreen.currentState = GameScreen.S_GAME;
        // Right onto the hazard, left off, right again: each entry costs one hit point, 3 to 2 to
        // 1.
        step(w, 2);
        step(w, 1);
        step(w, 2);
        assertEquals(1, GameSession.hero.hitPoints);
        assertEquals(GameWorld.strings[23], GameScreen.toastText);
        assertEquals(GameScreen.S_GAME, GameScreen.currentState);
        assertEquals(0, GameSession.hero.frame);
        step(w, 1);
        // The third entry sets frame 1 and starts the death fade.
        step(w, 2);
        assertEquals(1, GameSession.hero.frame);
        assertEquals(-1, GameSession.livesLeft);
        assertEquals(GameScreen.S_DEATH_FADE, GameScreen.currentState);
    }
}
