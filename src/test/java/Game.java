import static org.junit.Assert.assertEquals;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, in this JVM with the system class loader, and
 * presses keys on the running GameScreen the way a player does.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "game.jad", "MidletHost"});
        waitFor(GameScreen.S_START_TEXT);
    }

    /** From the start to the main menu: skip the start text, sound off, past the title. */
    static void toMenu() {
        start();
        press('5');
        waitFor(GameScreen.S_SOUND_OPT);
        press(LEFT_SOFT);
        waitFor(GameScreen.S_MENU);
        press('5');
        assertEquals(false, GameScreen.firstRun);
    }

    /** Holds a key for about two frames, then lets it go. */
    static void press(int key) {
        hold(key, 120);
    }

    static void hold(int key, int millis) {
        GameScreen.instance.keyPressed(key);
        sleep(millis);
        GameScreen.instance.keyReleased(key);
        sleep(100);
    }

    static void waitFor(int state) {
        long end = System.currentTimeMillis() + 15000;
        while (GameScreen.instance == null || GameScreen.currentState != state) {
            if (System.currentTimeMillis() > end) {
                assertEquals("state", state, GameScreen.currentState);
            }
            sleep(10);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
