/*
 * Checks that '#' during play asks first, that declining returns to play, and that help opened
 * from that prompt leads back to the pause menu.
 */
import org.junit.Test;

public class HashHelpTest {

    @Test
    public void hashAsksThenOpensHelpWhoseBackLeadsToThePauseMenu() {
        Game.newGame();
        Game.press('#');
        Game.waitFor(GameScreen.S_CONFIRM_HELP);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor(GameScreen.S_GAME);
        Game.press('#');
        Game.waitFor(GameScreen.S_CONFIRM_HELP);
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor(GameScreen.S_HELP);
        Game.press('5');
        Game.waitFor(GameScreen.S_PAUSE);
    }
}
