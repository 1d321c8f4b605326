import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

/**
 * Starts the MIDlet in MicroEmulator's headless mode, in this JVM with the system class loader, and
 * presses keys on the running GameScreen the way a player does.
 */
class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() {
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--propertiesjad", "game.jad", "MidletHost"});
    }

    /** From the start to the main menu: skip the start text, sound off, past the title. */
    static void toMenu() {
        start();
        waitFor(GameScreen.S_START_TEXT);
        press('5');
        waitFor(GameScreen.S_SOUND_OPT);
        press(LEFT_SOFT);
        waitFor(GameScreen.S_MENU);
        press('5');
        assertEquals(false, GameScreen.firstRun);
    }

    /** From the main menu's first item: a new game, story skipped, the first level's dialog closed. */
    static void newGame() {
        toMenu();
        press('5');
        waitFor(GameScreen.S_STORY);
        press('5');
        waitFor(GameScreen.S_GAME);
        press('5');
        assertEquals(false, GameScreen.dialogVisible);
    }

    /** Presses each key in turn. */
    static void walk(int... keys) {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    static void assertAt(int tileX, int tileY) {
        assertEquals("x", tileX, GameSession.hero.tileX);
        assertEquals("y", tileY, GameSession.hero.tileY);
    }

    /** Holds a key for about two frames, then lets it go. */
    static void press(int key) {
        hold(key, 120);
    }

    static void hold(int key, int millis) {
        down(key);
        sleep(millis);
        up(key);
        sleep(100);
    }

    // Keys reach the canvas on the display's event thread, between frames, as the emulator's do.
    static void down(int key) {
        serially(() -> GameScreen.instance.keyPressed(key));
    }

    static void up(int key) {
        serially(() -> GameScreen.instance.keyReleased(key));
    }

    static void serially(Runnable r) {
        Display.getDisplay(MidletHost.midlet).callSerially(r);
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
