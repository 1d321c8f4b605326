/*
 * Holds '5' during play and checks that the level text shows as a message while the key is down
 * and hides once it is let go.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HintTest {

    @Test
    public void holdingFiveShowsTheLevelTextUntilReleased() {
        Game.newGame();
        Game.down('5');
        // Long enough for several frames to see the key held.
        Game.sleep(400);
        assertTrue(GameScreen.messageVisible);
        assertEquals(GameScreen.level.text, GameScreen.dialogText);
        Game.up('5');
        Game.sleep(200);
        assertFalse(GameScreen.messageVisible);
    }
}
