/*
 * Opens the quit prompt from the main menu and backs out with the left soft key. It then confirms
 * with the right soft key and checks that the emulator no longer holds this MIDlet as current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ExitTest {

    @Test
    public void exitPromptGoesBackOnLeftSoftKeyAndEndsTheMidletOnRight() {
        Game.toMenu();
        org.junit.Assert.assertSame(MidletHost.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
        // Up from new game wraps to exit, item 5.
        Game.press(Game.UP);
        Game.press('5');
        Game.waitFor(GameScreen.S_CONFIRM_QUIT);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(GameScreen.S_MENU);
        // Backing out keeps exit selected.
        assertEquals(5, GameScreen.selectedIndex);
        Game.press('5');
        Game.waitFor(GameScreen.S_CONFIRM_QUIT);
        // The MIDlet ends while the key is still down.
        Game.down(Game.RIGHT_SOFT);
        Game.waitFor(GameScreen.S_EXIT);
        Game.sleep(500);
        assertNotSame(MidletHost.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
