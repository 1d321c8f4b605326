/*
 * Walks the main menu with the directions before any game exists. It checks that continue is
 * skipped, that right and left step like down and up, and that sound flips with '5' and flips back
 * with the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    @Test
    public void directionsWalkTheItemsSkippingContinueAndSoundFlips() {
        Game.toMenu();
        // Items: 0 new game, 1 continue, 2 sound, 3 help, 4 about, 5 exit; no game yet.
        int[] downs = {2, 3, 4, 5, 0};
        for (int i = 0; i < downs.length; i++) {
            Game.press(Game.DOWN);
            assertEquals(downs[i], GameScreen.selectedIndex);
        }
        Game.press(Game.UP);
        assertEquals(5, GameScreen.selectedIndex);
        Game.press(Game.RIGHT);
        assertEquals(0, GameScreen.selectedIndex);
        Game.press(Game.RIGHT);
        assertEquals(2, GameScreen.selectedIndex);
        Game.press(Game.LEFT);
        assertEquals(0, GameScreen.selectedIndex);

        Game.press(Game.DOWN);
        boolean before = GameScreen.soundOn;
        Game.press('5');
        assertEquals(!before, GameScreen.soundOn);
        // The right soft key flips sound back and leaves the menu showing.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(before, GameScreen.soundOn);
        assertEquals(GameScreen.S_MENU, GameScreen.currentState);
        assertTrue(GameWorld.strings[13].length() > 0);
    }
}
