/*
 * Takes the item next to the start and then the gem. Each time it checks that the tile empties,
 * the toast and last item type are set, and the count for that type goes up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ItemTest {

    @Test
    public void anItemEmptiesItsTileToastsAndShowsInTheHud() {
        Game.newGame();
        Game.press(Game.RIGHT);
        Game.assertAt(2, 1);
        // Tiles are row-major in a map 16 wide, so (2, 1) is index 16 + 2.
        assertEquals(0, GameScreen.level.tiles[16 + 2]);
        assertTrue(GameScreen.toastVisible);
        assertEquals(GameWorld.strings[22], GameScreen.toastText);
        assertEquals(0, GameSession.pickedItem);
        assertEquals(1, GameSession.itemCounts[0]);

        // The gem (type 3) at (9, 4) opens from the right; the HUD shows its count.
        Game.walk(Game.DOWN, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT, Game.RIGHT,
            Game.RIGHT, '9', Game.DOWN, Game.LEFT);
        Game.assertAt(9, 4);
        assertEquals(3, GameSession.pickedItem);
        assertEquals(1, GameSession.itemCounts[3]);
        assertEquals(0, GameScreen.level.tiles[4 * 16 + 9]);
    }
}
