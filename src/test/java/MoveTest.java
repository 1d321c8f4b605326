import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveTest {

    @Test
    public void keysMoveTheHeroWallsStopItAndTheViewFollows() {
        Game.newGame();
        // The start (1, 1) has walls left and up; (2, 1) holds an item and (1, 2) a hazard.
        Game.walk(Game.LEFT, Game.UP, '3');
        Game.assertAt(1, 1);
        Game.walk('9', '8', '2', '6', '4', '7', '3', '1');
        Game.assertAt(1, 1);
        Game.walk('9', Game.DOWN, Game.RIGHT, Game.UP, Game.LEFT);
        Game.assertAt(2, 2);
        assertEquals(0, GameScreen.level.viewX);

        // Held, the key keeps moving the hero until the wall at (8, 3) stops it.
        Game.press(Game.DOWN);
        Game.hold(Game.RIGHT, 1800);
        Game.assertAt(7, 3);
        assertEquals(7 * 8 - 38, GameScreen.level.viewX);
        assertTrue(GameSession.hero.right);
        Game.press(Game.LEFT);
        assertEquals(false, GameSession.hero.right);
    }
}
