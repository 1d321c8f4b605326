/*
 * Opens the pause menu both with the right soft key and by hiding the canvas, then tries its
 * items. Sound flips, help and the quit prompt both return to pause, continue restarts the level
 * on the start tile, and main menu lands on the menu with new game selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void thePauseMenuOverTheLevel() {
        Game.newGame();
        // '9' then down take the hero from (1, 1) to (2, 3), so resuming can be checked by
        // position.
        Game.walk('9', Game.DOWN);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(GameScreen.S_PAUSE);
        Game.press('5');
        Game.waitFor(GameScreen.S_GAME);
        Game.assertAt(2, 3);

        // The phone hiding the game pauses it too.
        Game.serially(() -> GameScreen.instance.hideNotify());
        Game.waitFor(GameScreen.S_PAUSE);
        Game.serially(() -> GameScreen.instance.showNotify());

        // Items: 0 resume, 1 continue, 2 main menu, 3 sound, 4 help, 5 exit.
        boolean sound = GameScreen.soundOn;
        // Three rights step from resume to sound, item 3.
        Game.walk(Game.RIGHT, Game.RIGHT, Game.RIGHT, '5');
        assertEquals(!sound, GameScreen.soundOn);
        // Down moves from sound to help, item 4; after help it moves on to exit, item 5.
        Game.walk(Game.DOWN, '5');
        Game.waitFor(GameScreen.S_HELP);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(GameScreen.S_PAUSE);
        Game.walk(Game.DOWN, '5');
        Game.waitFor(GameScreen.S_CONFIRM_QUIT);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(GameScreen.S_PAUSE);

        // Four lefts from exit reach continue, item 1.
        Game.walk(Game.LEFT, Game.LEFT, Game.LEFT, Game.LEFT, '5');
        Game.waitFor(GameScreen.S_NEXT_LEVEL);
        Game.waitFor(GameScreen.S_GAME);
        Game.assertAt(1, 1);

        // '5' closes the dialog first; then two downs in the pause menu reach main menu.
        Game.walk('5', Game.RIGHT_SOFT, Game.DOWN, Game.DOWN, '5');
        Game.waitFor(GameScreen.S_MENU);
        assertEquals(0, GameScreen.selectedIndex);
    }
}
