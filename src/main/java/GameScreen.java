/*
 * Runs the whole game display on one full-screen canvas: a thread repaints about every 50 ms until
 * the exit state, and each paint turns the held-key bitmask into edge-triggered presses, then
 * switches on the current screen state to draw the splash, menus, scrolling texts, prompts,
 * gameplay or the death fade. setState records the previous state, resets the frame counter and
 * scroll offset, and does any loading tied to the new state, so every state's timer counts from
 * zero. keyPressed and keyReleased keep the held-key bitmask, with directions rotated in gameplay
 * when the alternate scheme is on. Helper methods draw a bitmap font, pipe-separated text, a HUD
 * column at x 85–96 and frames decoded from indexed resources into 4-4-4-4 ARGB short arrays whose
 * last two entries hold width and height. screenGraphics is set at the start of paint and cleared
 * at its normal end, so the drawing helpers only work during a paint, and sound effects play
 * through one reused Sound object.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The main canvas screen. Runs the frame loop, drives the screen state
 * machine, handles key input, draws the HUD and bitmap-font text, decodes
 * frame images and plays sounds.
 */
public class GameScreen extends FullCanvas implements Runnable {

    // ── Screen states ────────────────────────────────────────────────────
    // Values passed to setState(int) and switched on in paint().
    static final int S_INIT         = 0;   // splash image
    /**
     * Entering this state loads frame 8; paint shows the loading screen and builds the level on
     * its tenth frame.
     */
    static final int S_NEXT_LEVEL   = 1;   // level loading
    static final int S_GAME         = 2;   // gameplay
    /**
     * The run loop tests for this value before each frame and, once it sees it, destroys the
     * MIDlet.
     */
    static final int S_EXIT         = 3;   // ends the run loop
    /**
     * Reached from the death fade when no lives remain; the left soft key goes to the main menu
     * and the right soft key restarts the level.
     */
    static final int S_GAME_OVER    = 4;
    /**
     * setState handles this state entirely and chains straight on to S_START_TEXT, so paint never
     * draws it.
     */
    static final int S_LOAD_ASSETS  = 5;   // creates the HUD sprites
    static final int S_HELP         = 6;   // paged help text
    static final int S_ABOUT        = 7;   // scrolling text with version
    static final int S_MENU         = 8;   // main menu
    static final int S_STORY        = 12;  // scrolling story before a new game
    static final int S_ENDING       = 14;  // closing text after the last level, before S_ABOUT
    static final int S_PAUSE        = 15;  // in-game menu
    static final int S_DEATH_FADE   = 16;  // closing black frame after dying
    static final int S_CONFIRM_QUIT = 19;
    static final int S_CONFIRM_NEW  = 20;
    static final int S_SOUND_OPT    = 21;  // sound on / off prompt
    static final int S_START_TEXT   = 22;  // scrolling text before the sound prompt
    static final int S_CONFIRM_HELP = 25;  // in-game prompt leading to help

    /**
     * Starts at -1 so the constructor's first setState records -1 as the previous state.
     */
    static int currentState = -1;
    /**
     * Holds only one step of history; help and the confirm prompts return to it, and each setState
     * overwrites it.
     */
    static int prevState = -1;
    /**
     * Reset to 0 by every setState and advanced by paint, it serves as the splash timer, loading
     * delay, scroll position and death-fade bar width.
     */
    static int frameCounter = 0;
    /**
     * Page index for the help screen; setState resets it on every state change.
     */
    static int scrollOffset;
    /**
     * While true the run loop only yields and never repaints; hideNotify sets it and showNotify
     * clears it.
     */
    public static boolean paused = false;
    static final Random rng = new Random();

    // ── Menu tables ──────────────────────────────────────────────────────
    // Each value is both a string index in GameWorld.strings and the action
    // code handled in handleMenuInput().
    /** Main menu entries. */
    public static final int[] mainMenuItems = {9, 10, 13, 14, 11, 12};
    /** Pause menu entries. */
    public static final int[] pauseMenuItems = {15, 10, 8, 13, 14, 12};
    /**
     * Shared by both menu tables; each has six entries, so the index stays in range when moving
     * between the main and pause menus.
     */
    static int selectedIndex = 0;   // cursor position in the menu

    // ── Control-mode state ───────────────────────────────────────────────
    // 0 = default directions, 1 = alternate scheme (also selects the help page)
    static byte keysSwapped = 0;
    /**
     * While true the main menu shows the title with a prompt instead of the item selector; the
     * first select or left soft key press clears it.
     */
    public static boolean firstRun = true;
    static boolean needsRedraw = true;     // redraw the HUD on the next game frame

    // ── HUD/UI state ─────────────────────────────────────────────────────
    // Set while the world is shown behind a menu; gameplay skips clearView() then.
    public static boolean drawingLevel = false;

    // ── Text ─────────────────────────────────────────────────────────────
    static String dialogText = "";
    /**
     * Paged panel that shows dialogText two lines at a time; the message panel reads the same
     * text.
     */
    static boolean dialogVisible = false;
    /**
     * Unpaged text panel; only the menu actions that leave or restart gameplay hide it.
     */
    static boolean messageVisible = false;
    static int dialogPage = 0;
    /**
     * Frame countdown shared by the toast and the self-closing dialog; at 50 ms per frame its 40
     * frames last about two seconds.
     */
    static int toastTimer = 40;
    static boolean toastVisible = false;
    static String toastText = "";

    // ── Image fonts ──────────────────────────────────────────────────────
    public static char[] charMap;
    /**
     * Width in pixels of each of the 54 glyphs, read from the glyph table and used as an unsigned
     * byte.
     */
    public static int[]  charWidths;
    /**
     * X position of each glyph inside the font image strip.
     */
    public static int[]  charOffsets;
    /**
     * Loaded on the first drawText call; stays null if loading fails, so the next call tries
     * again.
     */
    static Image fontImage;
    /**
     * When true the dialog lines are centered at x 42; otherwise they start left-aligned at x 5.
     * Closing the dialog resets it.
     */
    public static boolean textCentered = false;

    // ── Options ──────────────────────────────────────────────────────────
    public static boolean soundOn = true;

    // ── Frame rendering ──────────────────────────────────────────────────
    // Decoded frame pixels, each ending with width and height.
    static short[][] frames;

    // Active DirectGraphics contexts for the current draw target.
    static DirectGraphics screenDirect = null;
    /**
     * Set only by setDirectGraphics and used by drawFrameDirect and drawFrameCut, so it can target
     * a surface other than the screen; paint rebuilds screenDirect on every frame.
     */
    static DirectGraphics frameDirect = null;

    // Scratch surface for drawing an 8x8 cut of a frame.
    static Image scratchImage = Image.createImage(8, 8);
    /**
     * drawFrameCut draws a whole frame into this 8x8 image, shifted so that only the wanted 8x8
     * window lands inside it.
     */
    static DirectGraphics scratchDirect = DirectUtils.getDirectGraphics(scratchImage.getGraphics());

    // Header fields of the frame being decoded.
    static int decodedWidth = 0;
    static int decodedHeight = 0;
    /**
     * Bits per pixel of the frame being decoded; each data byte holds 8 / frameBits pixels.
     */
    static int frameBits = 0;
    /**
     * Palette length in bytes: three (red, green, blue) per entry.
     */
    static int paletteSize = 0;
    /**
     * When 1, pixels that use palette entry 0 get alpha 0.
     */
    static int transparentFlag = 0;

    // ── Sound ────────────────────────────────────────────────────────────
    static byte[][] soundData = null;
    /**
     * Created on the first playSound call and then re-initialised for every later effect.
     */
    static Sound sound = null;

    // ── Game objects ─────────────────────────────────────────────────────
    static GameWorld level;

    static GameSession hudSprite = null;    // HUD panel and life icons
    static GameSession statsSprite = null;  // picked item icons
    static GameSession sceneSprite = null;  // loading screen image
    /**
     * Null outside paint; paint assigns it first and clears it after its state switch.
     */
    static Graphics screenGraphics;         // current draw target

    // ── This instance (for static callbacks) ─────────────────────────────
    static GameScreen instance;

    /**
     * Registers the instance so static code such as restartLevel can call setState; entering
     * S_INIT creates the world and loads the splash frame.
     */
    public GameScreen() {
        GameScreen.instance = this;
        setState(S_INIT);
    }

    /**
     * Called by the platform when the canvas is hidden; it stops repaints and drops every key bit,
     * because a release that happens while hidden would otherwise leave a key held.
     */
    protected void hideNotify() {
        GameScreen.paused = true;
        clearKeys();
        needsRedraw = true;

        // Only gameplay is redirected; every other screen resumes where it was.
        if (GameScreen.currentState == S_GAME) {
            setState(S_PAUSE); // auto-pause to menu
        }
    }

    protected void showNotify() {
        // Lets the run loop repaint again.
        GameScreen.paused = false;

        // If we were in gameplay, return to the pause menu
        if (GameScreen.currentState == S_GAME) {
            // Gameplay comes back into the pause menu, so the player must choose resume before
            // anything moves.
            setState(S_PAUSE);
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Input handling
    // ═════════════════════════════════════════════════════════════════════

    // Key bits: 1 left, 2 right, 4 up, 8 down, 0x10 '1', 0x20 '7', 0x40 '3',
    // 0x80 '9', 0x100 '5', 0x400 right soft key, 0x800 '#', 0x1000 left soft key
    public static int heldKeys = 0, prevKeys = 0, pressedKeys = 0;

    /** Convert raw key state to edge-triggered press events. */
    static void applyKeys(int keys) {
        // Example: prevKeys 0x002 with keys 0x102 gives pressedKeys 0x100, a new '5' press, while
        // the still-held right key is not reported again.
        pressedKeys = keys & ~prevKeys; // bits held now but not before
        prevKeys = keys;
    }

    /**
     * Because heldKeys is zeroed too, a key that is still physically down stays invisible until it
     * is pressed again, so one press cannot act on several screens in a row.
     */
    static void clearKeys() {
        pressedKeys = 0;
        prevKeys = 0;
        heldKeys = 0;
    }

    /**
     * Each directional key code is paired with a digit key so that the joystick and the keypad set
     * the same bit.
     */
    protected void keyPressed(int keyCode) {
        // ── Directional keys (rotated by the alternate scheme in gameplay) ──
        if (currentState != S_GAME) {
            // Outside gameplay directions are never rotated, so menus and help always move the
            // same way.
            switch (keyCode) {
                case -4: case '6': heldKeys |= 2; break;
                case -3: case '4': heldKeys |= 1; break;
                case -2: case '8': heldKeys |= 8; break;
                case -1: case '2': heldKeys |= 4; break;
                default: break;
            }
        } else if (keysSwapped == 0) {
            switch (keyCode) {
                case -4: case '6': heldKeys |= 2; break;
                case -3: case '4': heldKeys |= 1; break;
                case -2: case '8': heldKeys |= 8; break;
                case -1: case '2': heldKeys |= 4; break;
                default: break;
            }
        } else {
            // Alternate scheme: '6' or right sets up, '4' or left sets down, '8' or down sets
            // right, and '2' or up sets left.
            switch (keyCode) {
                case -4: case '6': heldKeys |= 4; break;
                case -3: case '4': heldKeys |= 8; break;
                case -2: case '8': heldKeys |= 2; break;
                case -1: case '2': heldKeys |= 1; break;
                default: break;
            }
        }

        // ── Number and soft keys (always active) ──
        switch (keyCode) {
            // -7 and -6 are the soft key codes; they map to the right (0x400) and left (0x1000)
            // soft key bits that the prompts test.
            case -7:  heldKeys |= 0x400;  break;
            case -6:  heldKeys |= 0x1000; break;
            case '#': heldKeys |= 0x800;  break;
            case '1': heldKeys |= 0x10;   break;
            case '3': heldKeys |= 0x40;   break;
            case '5': heldKeys |= 0x100;  break;
            case '7': heldKeys |= 0x20;   break;
            case '9': heldKeys |= 0x80;   break;
            default: break;
        }
    }

    /**
     * The bit cleared is chosen by the state and scheme at release time, so it must use the same
     * mapping as keyPressed; entering gameplay calls clearKeys, which drops any bit left set
     * across a state change.
     */
    protected void keyReleased(int keyCode) {
        // Clear directional keys with the same mode remapping
        if (currentState != S_GAME) {
            switch (keyCode) {
                case -4: case '6': heldKeys &= ~2; break;
                case -3: case '4': heldKeys &= ~1; break;
                case -2: case '8': heldKeys &= ~8; break;
                case -1: case '2': heldKeys &= ~4; break;
                default: break;
            }
        } else if (keysSwapped == 0) {
            switch (keyCode) {
                case -4: case '6': heldKeys &= ~2; break;
                case -3: case '4': heldKeys &= ~1; break;
                case -2: case '8': heldKeys &= ~8; break;
                case -1: case '2': heldKeys &= ~4; break;
                default: break;
            }
        } else {
            switch (keyCode) {
                case -4: case '6': heldKeys &= ~4; break;
                case -3: case '4': heldKeys &= ~8; break;
                case -2: case '8': heldKeys &= ~2; break;
                case -1: case '2': heldKeys &= ~1; break;
                default: break;
            }
        }

        // ── Number and soft keys (always active) ──
        switch (keyCode) {
            case -7:  heldKeys &= ~0x400;  break;
            case -6:  heldKeys &= ~0x1000; break;
            case '#': heldKeys &= ~0x800;  break;
            case '1': heldKeys &= ~0x10;   break;
            case '3': heldKeys &= ~0x40;   break;
            // Releasing '5' also resets GameSession.hintShown.
            case '5':
                heldKeys &= ~0x100;
                GameSession.hintShown = false;
                break;
            case '7': heldKeys &= ~0x20;   break;
            case '9': heldKeys &= ~0x80;   break;
            default:
                break;
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Run loop
    // ═════════════════════════════════════════════════════════════════════

    static void restartLevel() {
        // Resets the world, then enters the loading state, which rebuilds the level and returns to
        // gameplay after ten frames.
        level.reset();
        instance.setState(S_NEXT_LEVEL);
    }

    /**
     * Frame loop on its own thread; each pass repaints, waits for the paint to finish and then
     * waits out the rest of the 50 ms slot.
     */
    public void run() {
        while (currentState != S_EXIT) {
            // While paused the loop spins on yield without drawing, so no state advances in the
            // background.
            if (paused) {
                Thread.yield();
                continue;
            }
            // Target ~20 FPS
            long targetTime = System.currentTimeMillis() + 50L;

            // serviceRepaints blocks until paint returns, so any state change made during a frame
            // is in place before the next one starts.
            repaint();
            serviceRepaints();

            // Wait for next frame
            while (targetTime > System.currentTimeMillis()) {
                Thread.yield();
            }
        }
        // Reached only after a paint sets S_EXIT, which only the quit prompt does.
        MidletHost.midlet.destroyApp(true);
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Rendering / paint
    // ═════════════════════════════════════════════════════════════════════

    static void clearScreen() {
        // In fast mode the HUD column (x >= 85) is left untouched
        screenGraphics.setClip(0, 0, 96, 65);
        // Both branches clip to the 96x65 screen; the story and new-game prompt always clear the
        // full width, even in fast mode.
        screenGraphics.setColor(0x000000);
        if (GameSession.fastMode &&
            currentState != S_CONFIRM_NEW &&
            currentState != S_STORY) {
            screenGraphics.fillRect(0, 0, 85, 65);
        } else {
            screenGraphics.fillRect(0, 0, 96, 65);
        }
    }

    /** Consumes a '5' or right-soft-key press; returns true if one was pressed. */
    static boolean consumeSelect() {
        // Tests only the edge-triggered bits, so a held key selects once; clearing all keys means
        // later checks in the same frame see no press.
        if ((pressedKeys & 0x100) == 0 &&
            (pressedKeys & 0x400) == 0) {
            return false;
        }
        clearKeys();
        return true;
    }

    public void paint(Graphics g) {
        try {
            // Runs once per frame so every state sees the presses for this frame and none from
            // earlier frames.
            applyKeys(heldKeys);
            screenGraphics = g;
            // Rebuilt each frame because the Graphics passed to paint may differ between calls.
            screenDirect = DirectUtils.getDirectGraphics(g);

            switch (currentState) {
                case S_INIT:
                    // ── Splash image ──
                    clearScreen();
                    // Shows frame 14 centered on the 96x65 screen for 40 frames, about two
                    // seconds; a 40 px wide frame, for example, starts at x 28.
                    if (frameCounter < 40) {
                        drawFrame(14, 48 - frameWidth(14) / 2, 32 - frameHeight(14) / 2);
                    } else {
                        setState(S_LOAD_ASSETS);
                    }
                    frameCounter++;
                    break;

                // Enters gameplay on the tenth loading frame; each step below must finish before
                // setState, because gameplay starts drawing the built level on the next frame.
                case S_NEXT_LEVEL:
                    // ── New-level loading ──
                    frameCounter++;
                    clearScreen();
                    sceneSprite.draw(-48, -32);
                    drawOutlinedText(g, GameWorld.strings[18], 48, 48,
                        Graphics.HCENTER | Graphics.TOP);
                    level.drawLoading(frameCounter);
                    if (frameCounter >= 10) {
                        level.loadLevelData();
                        GameSession.world.follow(null);
                        level.setupLevel();
                        // Forces the HUD onto the first game frame and lets that frame clear the
                        // view, since drawingLevel false turns clearView back on.
                        needsRedraw = true;
                        drawingLevel = false;
                        level.centerView();
                        setState(S_GAME);
                    }
                    break;

                case S_GAME:
                    // ── Main gameplay loop ──
                    if (prevKeys == 0x400) {
                        setState(S_PAUSE);
                        break;
                    }
                    ++frameCounter;
                    g.translate(0, 0);
                    // drawingLevel is true only when the world was last drawn behind a menu; menu
                    // selection clears it, so normal play clears the view each frame.
                    if (!drawingLevel) {
                        level.clearView();
                    }
                    level.drawWorld();
                    level.stepAndDrawHero();

                    // Toast message
                    if (toastVisible) {
                        // Toast lines start at y 53 and are 7 px apart; the text color depends on
                        // GameWorld.colorDepth.
                        screenGraphics.setClip(0, 0, 96, 65);
                        if (GameWorld.colorDepth == 16) {
                            screenGraphics.setColor(0xFFFFFF);
                        } else {
                            screenGraphics.setColor(0x00FBFF);
                        }
                        String[] lines = splitLines(toastText);
                        screenGraphics.setFont(Font.getFont(
                            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        for (int i = 0; i < lines.length; i++) {
                            if (lines[i] != null) {
                                drawText(g, lines[i], 42, 7 * i + 53, 5,
                                    Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                        // Starting from 40 the toast stays for 41 frames, until the counter drops
                        // below zero; the timer is then reset for the next use.
                        toastTimer--;
                        if (toastTimer < 0) {
                            toastTimer = 40;
                            toastVisible = false;
                        }
                    }

                    g.translate(0, 0);
                    screenGraphics.setClip(0, 0, 96, 65);
                    // Red soft-key indicator triangle
                    screenDirect.fillTriangle(87, 61, 93, 61, 90, 64, 0xFFFF0000);

                    // The HUD is only redrawn when flagged, not on every frame.
                    if (needsRedraw) {
                        drawHud();
                        needsRedraw = false;
                    }

                    // Message panel
                    if (messageVisible) {
                        // Blanks a top strip and a bottom band of the play area, then writes lines
                        // at y 50, 58 and so on.
                        g.setColor(0x000000);
                        g.setClip(0, 0, 85, 65);
                        g.fillRect(0, 0, 85, 8);
                        g.fillRect(0, 49, 85, 16);
                        g.setColor(0xFFFFFF);
                        String[] lines = splitLines(dialogText);
                        screenGraphics.setFont(Font.getFont(
                            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        for (int i = 0; i < lines.length; i++) {
                            if (lines[i] != null) {
                                drawText(g, lines[i], 42, 8 * (2 + i) + 34, 5,
                                    Graphics.HCENTER | Graphics.TOP);
                            }
                        }
                    }

                    // Dialog panel (two lines at a time)
                    if (dialogVisible) {
                        // Draws a rounded panel with two borders; page lines go at y 48 and 56.
                        g.setClip(0, 0, 85, 65);
                        g.setColor(0xCC7744); g.fillRoundRect(1, 45, 84, 20, 5, 5);
                        g.setColor(0x8C3F11); g.drawRoundRect(0, 44, 82, 18, 5, 5);
                        g.setColor(0xFFCC33); g.drawRoundRect(1, 43, 84, 20, 5, 5);
                        String[] lines = splitLines(dialogText);
                        g.setColor(0xEEDD99);
                        screenGraphics.setFont(Font.getFont(
                            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        // lines.length is the line count after splitting; the close test below
                        // compares dialogPage * 2 with it, so text for this panel has an even
                        // number of lines. With four lines, the second press sets page 2 and
                        // closes the panel.
                        for (int i = 0; i < 2; i++) {
                            if (lines[i + dialogPage * 2] != null) {
                                if (textCentered) {
                                    drawText(g, lines[i + dialogPage * 2],
                                        42, 8 * (2 + i) + 32, 5, Graphics.HCENTER | Graphics.TOP);
                                } else {
                                    drawText(g, lines[i + dialogPage * 2],
                                        5, 8 * (2 + i) + 32, 5, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                        screenGraphics.setClip(0, 0, 96, 65);
                        // A small red mark at the bottom left shows that select turns the page.
                        screenDirect.fillTriangle(1, 61, 5, 61, 4, 64, 0xFFFF0000);

                        // This text closes by itself after a delay
                        if (dialogText.equals(GameWorld.strings[5])) {
                            toastTimer--;
                            if (toastTimer < 0) {
                                toastTimer = 40;
                                dialogVisible = false;
                                textCentered = false;
                            }
                        }
                        // Page through dialog on select or left soft key
                        if (consumeSelect() ||
                                (pressedKeys & 0x1000) != 0) {
                            dialogPage++;
                            if (dialogPage * 2 == lines.length) {
                                dialogPage = 0;
                                dialogVisible = false;
                                textCentered = false;
                            }
                            clearKeys();
                        }
                    }
                    break;

                case S_GAME_OVER: {
                    // Prompt lines are 12 px apart from y 5, and the two soft-key labels sit at
                    // the bottom corners.
                    clearScreen();
                    screenGraphics.setColor(0xDEDC);
                    String[] lines = splitLines(GameWorld.strings[24]);
                    for (int i = 0; i < lines.length; i++) {
                        screenGraphics.setFont(Font.getFont(
                            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        screenGraphics.drawString(lines[i], 48, 5 + 6 * i * 2,
                            Graphics.HCENTER | Graphics.TOP);
                    }
                    screenGraphics.drawString(GameWorld.strings[21], 4,  55,
                        Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawString(GameWorld.strings[20], 75, 55,
                        Graphics.LEFT | Graphics.TOP);
                    // The left soft key is tested first, so pressing both soft keys in one frame
                    // goes to the menu.
                    if ((pressedKeys & 0x1000) != 0) {
                        setState(S_MENU);
                        break;
                    }
                    if ((pressedKeys & 0x400) != 0) {
                        restartLevel();
                    }
                    break;
                }

                case S_HELP: {
                    // ── Paged help text ──
                    String[] helpLines = splitLines(GameWorld.strings[4]);
                    if ((pressedKeys & 8) != 0) {
                        scrollOffset++;
                        // Page count is (lines − 7) / 5 rounded up; 17 lines give 2 pages and 19
                        // give 3, and moving past either end wraps.
                        if (scrollOffset >= (helpLines.length - 1 - 6) / 5
                                + ((helpLines.length - 1 - 6) % 5 == 0 ? 0 : 1)) {
                            scrollOffset = 0;
                        }
                    } else if ((pressedKeys & 4) != 0) {
                        scrollOffset--;
                        if (scrollOffset < 0) {
                            scrollOffset = (helpLines.length - 1 - 6) / 5
                                + ((helpLines.length - 1 - 6) % 5 == 0 ? 0 : 1) - 1;
                        }
                    } else if (pressedKeys == 1 || pressedKeys == 2) {
                        // Switch control scheme and its help page
                        keysSwapped ^= 1;
                        scrollOffset = 0;
                    } else if ((pressedKeys & 0x1000) != 0
                            || consumeSelect()) {
                        scrollOffset = 0;
                        // Coming from the in-game help prompt returns to the pause menu rather
                        // than to the prompt.
                        if (prevState == S_CONFIRM_HELP) setState(S_PAUSE);
                        else                              setState(prevState);
                        clearKeys();
                    }
                    clearScreen();

                    // Card background
                    screenGraphics.setColor(0xB99033);
                    // Fills the whole screen, covering what clearScreen left.
                    screenGraphics.fillRect(0, 0, 96, 65);
                    screenGraphics.setColor(0xFFFFFF);
                    screenGraphics.fillRoundRect(5, 15, 83, 45, 5, 5);
                    screenGraphics.setColor(0xFFFF00);
                    screenGraphics.drawRoundRect(5, 15, 83, 45, 5, 5);

                    // Header text
                    drawOutlinedText(screenGraphics, helpLines[keysSwapped * 6], 48, 3,
                        Graphics.HCENTER | Graphics.TOP);

                    // Nav arrows
                    screenGraphics.setColor(127, 172, 253);
                    screenDirect.fillTriangle(0,  8, 3,  4, 3,  12, 0xFF7FACFD);
                    screenDirect.fillTriangle(93, 4, 93, 12, 96, 8, 0xFF7FACFD);
                    screenDirect.fillTriangle(48, 15, 46, 20, 50, 20, 0xFF7FACFD);
                    screenDirect.fillTriangle(48, 60, 46, 55, 50, 55, 0xFF7FACFD);

                    // Body text
                    g.setColor(0x000000);
                    screenGraphics.setFont(Font.getFont(
                        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    // Up to five body lines at y 24, 30, ... 48; the loop stops early at the end
                    // of the text.
                    for (int i = 1; i < 6; i++) {
                        int lineIdx;
                        if (keysSwapped == 1) {
                            lineIdx = i + scrollOffset * 5 + 6;
                        } else {
                            lineIdx = i + scrollOffset * 5;
                            if (lineIdx >= 6) lineIdx = i + scrollOffset * 5 + 6;
                        }
                        if (lineIdx >= helpLines.length) break;
                        drawText(g, helpLines[lineIdx], 6, 6 * (3 + i), 0,
                            Graphics.LEFT | Graphics.TOP);
                    }
                    screenGraphics.setClip(0, 0, 96, 65);
                    // drawText uses the bitmap font, so "ok" is drawn in capitals.
                    drawText(g, "ok", 88, 60, 0, Graphics.LEFT | Graphics.TOP);
                    break;
                }

                case S_ABOUT:
                    clearScreen();
                    screenGraphics.setClip(0, 0, 96, 65);
                    screenDirect.fillTriangle(87, 61, 93, 61, 90, 64, 0xFFFF0000);
                    // Short-circuit order means the text is not drawn on the frame a key leaves
                    // the screen; finishing the scroll also returns to the menu.
                    if (consumeSelect()
                            || (pressedKeys & 0x1000) != 0
                            || scrollText(GameWorld.strings[1])) {
                        setState(S_MENU);
                        clearKeys();
                    }
                    frameCounter++;
                    break;

                case S_MENU:
                    // ── Main menu ──
                    if (firstRun) {
                        g.setClip(0, 0, 96, 65);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 96, 65);
                        drawFrame(11, 9, 2);
                        g.setClip(0, 0, 96, 65);
                        g.setColor(0xBAE4);
                        g.setFont(Font.getFont(
                            Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.drawString(GameWorld.strings[2], 48, 50, Graphics.HCENTER | Graphics.TOP);
                        screenGraphics.setClip(0, 0, 96, 65);
                        screenDirect.fillTriangle(87, 61, 93, 61, 90, 64, 0xFFFF0000);
                        if (consumeSelect()
                                || (pressedKeys & 0x1000) != 0) {
                            firstRun = false;
                            clearKeys();
                        }
                    } else {
                        g.setClip(0, 0, 96, 65);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, 96, 65);
                        drawFrame(11, 9, 2);

                        // Item 13 appends GameWorld.strings[16] when sound is on or [17] when it
                        // is off, so the label shows the current setting.
                        String label = GameWorld.strings[mainMenuItems[selectedIndex]];
                        if (mainMenuItems[selectedIndex] == 13) {
                            if (soundOn) label = label + GameWorld.strings[16];
                            else         label = label + GameWorld.strings[17];
                        }

                        g.setClip(0, 0, 96, 65);
                        drawOutlinedText(g, label, 48, 50, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0x7FAC19);

                        // Arrows left and right of the label show that left and right move through
                        // the items.
                        screenDirect.fillTriangle(1, 55, 4, 51, 4, 59, 0xFF7FACFD);
                        screenDirect.fillTriangle(92, 51, 92, 59, 95, 55, 0xFF7FACFD);
                        screenGraphics.setClip(0, 0, 96, 65);
                        screenDirect.fillTriangle(87, 61, 93, 61, 90, 64, 0xFFFF0000);

                        handleMenuInput(mainMenuItems);
                    }
                    break;

                case S_STORY:
                    // ── Story intro scrolling text ──
                    clearScreen();
                    screenGraphics.setClip(0, 0, 96, 65);
                    screenDirect.fillTriangle(87, 61, 93, 61, 90, 64, 0xFFFF0000);
                    // Starts the new game at level 0 through the loading state; the counter only
                    // advances while the story is still running.
                    if (consumeSelect() || scrollText(GameWorld.strings[0])) {
                        GameWorld.currentLevelId = 0;
                        setState(S_NEXT_LEVEL);
                    } else {
                        frameCounter++;
                    }
                    break;

                case S_ENDING:
                    clearScreen();
                    screenGraphics.setClip(0, 0, 96, 65);
                    screenDirect.fillTriangle(87, 61, 93, 61, 90, 64, 0xFFFF0000);
                    // After the ending text the about screen follows and then the main menu.
                    if (consumeSelect() || scrollText(GameWorld.strings[26])) {
                        setState(S_ABOUT);
                        clearKeys();
                    }
                    frameCounter++;
                    break;

                case S_PAUSE: {
                    // ── Pause menu over the frozen game view ──
                    drawingLevel = true;
                    g.translate(0, 0);
                    level.drawWorld();
                    level.stepAndDrawHero();
                    g.translate(0, 0);
                    drawHud();
                    g.setColor(0xFFFFFF);
                    g.setClip(0, 0, 85, 65);

                    String label = GameWorld.strings[pauseMenuItems[selectedIndex]];
                    if (pauseMenuItems[selectedIndex] == 13) {
                        if (soundOn) label = label + GameWorld.strings[16];
                        else         label = label + GameWorld.strings[17];
                    }
                    // 42 centers the label on the 85 px play area instead of the full 96 px
                    // screen.
                    final int cx = 42;
                    g.setClip(0, 0, 96, 65);
                    drawOutlinedText(g, label, cx, 50, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0x7FAC19);

                    // Directional arrows
                    screenDirect.fillTriangle(cx - 43, 55, cx - 40, 51, cx - 40, 59, 0xFF7FACFD);
                    screenDirect.fillTriangle(cx + 40, 51, cx + 40, 59, cx + 43, 55, 0xFF7FACFD);

                    handleMenuInput(pauseMenuItems);
                    screenGraphics.setClip(0, 0, 96, 65);

                    // Soft key indicator — red filled triangle
                    screenDirect.fillTriangle(87, 61, 93, 61, 90, 64, 0xFFFF0000);
                    break;
                }

                case S_DEATH_FADE:
                    // ── Black frame closing in over the game board ──
                    g.translate(0, 0);
                    // The death sound plays once, on the first fade frame, and only when no lives
                    // remain.
                    if (GameSession.hero.lives <= 0 && frameCounter == 0) {
                        GameScreen.playSound(3);
                    }

                    g.setClip(0, 0, 96, 65);
                    g.setColor(0x000000);
                    // Four black bars grow 10 px per frame from each edge; at 50 they already
                    // cover the 96x65 screen, and the count runs 0, 10, ... 100, acting once it
                    // passes 90.
                    g.fillRect(0, 0, 96, frameCounter);
                    g.fillRect(0, 0, frameCounter, 65);
                    g.fillRect(0, 65 - frameCounter, 96, frameCounter);
                    g.fillRect(96 - frameCounter, 0, frameCounter, 65);

                    if (frameCounter > 90) {
                        // When lives remain, a life is taken and the hero respawns only while
                        // livesLeft is negative; otherwise nothing changes here.
                        if (GameSession.hero.lives <= 0) {
                            setState(S_GAME_OVER);
                        } else if (GameSession.livesLeft < 0) {
                            // Decrement lives, respawn
                            GameSession.hero.lives--;
                            // A life is taken only while GameSession.livesLeft is negative. It is
                            // then set to the remaining count.
                            GameSession.livesLeft = GameSession.hero.lives;
                            if (GameSession.hero.lives <= 0) {
                                setState(S_GAME_OVER);
                            } else {
                                // Respawn at saved location
                                GameSession.hero.tileX = GameSession.respawnTile >> 16;
                                // Example: 0x00050003 gives x 5, y 3.
                                GameSession.hero.tileY = GameSession.respawnTile & 0xFFFF;
                                // The respawn tile is packed: x in the high 16 bits, y in the
                                // low 16 bits.
                                GameSession.hero.moveTo(
                                    GameSession.hero.tileX, GameSession.hero.tileY);
                                // The respawn restores full hit points, sets mode 0 and flags the
                                // HUD so the new life count shows at once.
                                GameSession.hero.hitPoints = GameSession.hero.maxHitPoints;
                                GameSession.hero.setMode(0);
                                setState(S_GAME);
                                needsRedraw = true;
                            }
                        }
                    } else {
                        frameCounter += 10;
                    }
                    g.translate(0, 0);
                    // The HUD is drawn after the bars, so the panel stays visible over the black.
                    drawHud();
                    break;

                case S_CONFIRM_QUIT: {
                    // Left soft key returns to the state that opened the prompt; right soft key
                    // ends the run loop.
                    clearScreen();
                    screenGraphics.setColor(0xDEDC);
                    String[] lines = splitLines(GameWorld.strings[25]);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], 48, 10 + 6 * i * 2, Graphics.HCENTER | Graphics.TOP);
                    }
                    screenGraphics.drawString(GameWorld.strings[21], 4,  55,
                        Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawString(GameWorld.strings[20], 75, 55,
                        Graphics.LEFT | Graphics.TOP);
                    if ((pressedKeys & 0x1000) != 0) {
                        setState(prevState);
                        break;
                    }
                    if ((pressedKeys & 0x400) != 0) {
                        setState(S_EXIT);
                    }
                    break;
                }

                case S_CONFIRM_NEW: {
                    // Right soft key confirms: it clears the picked item, the four item counts and
                    // every progress entry, then plays the story.
                    clearScreen();
                    screenGraphics.setColor(0xDEDC);
                    screenGraphics.setFont(Font.getFont(
                        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    String[] lines = splitLines(GameWorld.strings[19]);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], 48, 10 + 6 * i * 2, Graphics.HCENTER | Graphics.TOP);
                    }
                    screenGraphics.drawString(GameWorld.strings[21], 4,  55,
                        Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawString(GameWorld.strings[20], 75, 55,
                        Graphics.LEFT | Graphics.TOP);
                    if ((pressedKeys & 0x1000) != 0) {
                        setState(S_MENU);
                        break;
                    }
                    if ((pressedKeys & 0x400) != 0) {
                        // Start over: clear picked items and progress
                        GameSession.pickedItem = -1;
                        GameSession.itemCounts = new int[4];
                        setState(S_STORY);
                        for (int i = 0; i < GameWorld.progress.length; i++) {
                            GameWorld.progress[i] = 0;
                        }
                    }
                    break;
                }

                case S_SOUND_OPT: {
                    // ── Sound prompt (sound on / off) ──
                    clearScreen();
                    screenGraphics.setColor(0, 222, 220);
                    screenGraphics.setFont(Font.getFont(
                        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    String[] lines = splitLines(GameWorld.strings[7]);
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], 48, 10 + 6 * i * 2, Graphics.HCENTER | Graphics.TOP);
                    }
                    screenGraphics.drawString(GameWorld.strings[21], 4,  55,
                        Graphics.LEFT | Graphics.TOP);
                    screenGraphics.drawString(GameWorld.strings[20], 75, 55,
                        Graphics.LEFT | Graphics.TOP);
                    if ((pressedKeys & 0x1000) != 0) {
                        soundOn = false;
                        setState(S_MENU);
                        break;
                    }
                    if ((pressedKeys & 0x400) != 0) {
                        soundOn = true;
                        setState(S_MENU);
                    }
                    break;
                }

                case S_START_TEXT:
                    // Leads into the sound prompt on select or when the text has scrolled past.
                    clearScreen();
                    if (consumeSelect() || scrollText(GameWorld.strings[6])) {
                        setState(S_SOUND_OPT);
                        clearKeys();
                    }
                    frameCounter++;
                    break;

                case S_CONFIRM_HELP: {
                    // The world and HUD stay visible behind the prompt; drawingLevel is true only
                    // while the hero is drawn.
                    g.translate(0, 0);
                    level.drawWorld();
                    drawingLevel = true;
                    level.stepAndDrawHero();
                    drawingLevel = false;
                    g.translate(0, 0);
                    drawHud();
                    g.setClip(0, 0, 96, 65);
                    g.setColor(0xFFFFFF);
                    String[] lines = splitLines(GameWorld.strings[3]);
                    for (int i = 0; i < lines.length; i++) {
                        // Bitmap font lines at y 20, 26 and so on, centered on the play area.
                        drawText(g, lines[i], 42, 20 + 6 * i, 5, Graphics.HCENTER | Graphics.TOP);
                    }
                    drawText(g, GameWorld.strings[21], 4, 57, 5, Graphics.LEFT | Graphics.TOP);
                    drawText(g, GameWorld.strings[20], 69, 57, 5, Graphics.LEFT | Graphics.TOP);
                    // Left soft key goes back to the previous state; right opens help, which
                    // returns to the pause menu when closed.
                    if ((pressedKeys & 0x1000) != 0) {
                        setState(prevState);
                        break;
                    }
                    if ((pressedKeys & 0x400) != 0) {
                        setState(S_HELP);
                    }
                    break;
                }

                default:
                    break;
            }

            // Cleared so the drawing helpers are not used outside paint with an old Graphics.
            screenGraphics = null;
        } catch (Exception ex) {
            // Silently ignore rendering errors to prevent crashes
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Menu input dispatcher
    // ═════════════════════════════════════════════════════════════════════

    void handleMenuInput(int[] items) {
        if (pressedKeys == 4 || pressedKeys == 1) {
            selectedIndex--;
            if (selectedIndex < 0) selectedIndex = items.length - 1;
            // Skip "continue" if it is not available
            if (!level.canContinue() && items[selectedIndex] == 10) {
                selectedIndex--;
            }
            // A short sound marks each cursor move.
            playSound(7);
        } else if (pressedKeys == 8 || pressedKeys == 2) {
            selectedIndex++;
            if (selectedIndex > items.length - 1) selectedIndex = 0;
            if (!level.canContinue() && items[selectedIndex] == 10) {
                selectedIndex++;
            }
            playSound(7);
        } else if (consumeSelect()) {
            // Any selection leaves the world-behind-menu mode, so the next gameplay frame clears
            // the view again.
            drawingLevel = false;
            switch (items[selectedIndex]) {
                case 8:  // back to main menu
                    selectedIndex = 0;
                    dialogVisible = false;
                    messageVisible = false;
                    toastVisible = false;
                    setState(S_MENU);
                    break;
                case 9:  // new game
                    // With a game to continue, starting a new one asks for confirmation first.
                    if (level.canContinue()) {
                        setState(S_CONFIRM_NEW);
                        break;
                    }
                    setState(S_STORY);
                    break;
                case 10: // continue
                    dialogVisible = false;
                    messageVisible = false;
                    toastVisible = false;
                    selectedIndex = 0;
                    // Continue rebuilds the current level through the loading state.
                    restartLevel();
                    break;
                case 11:
                    setState(S_ABOUT);
                    break;
                case 12:
                    setState(S_CONFIRM_QUIT);
                    break;
                case 13: // sound on / off
                    // The menu stays open; the label shows the new setting on the next frame.
                    soundOn = !soundOn;
                    break;
                case 14:
                    setState(S_HELP);
                    break;
                case 15: // resume
                    setState(S_GAME);
                    break;
                default:
                    break;
            }
            // Plays after every selection; after sound is turned off, playSound returns at once,
            // so the toggle to off is silent.
            playSound(1);
        }
        // Runs on every call, so a press this method did not handle is dropped rather than carried
        // into the next frame.
        clearKeys();
    }

    // ═════════════════════════════════════════════════════════════════════
    //  State transitions
    // ═════════════════════════════════════════════════════════════════════

    /** Transition to a new screen state. */
    void setState(int newState) {
        // Every transition records the old state and restarts the per-state timer and scroll.
        prevState = currentState;
        currentState = newState;
        frameCounter = 0;
        scrollOffset = 0;

        switch (currentState) {
            case S_INIT:
                // Creates and initialises the world, shares it with GameSession, and loads the
                // splash frame drawn during S_INIT.
                level = new GameWorld();
                level.init();
                GameSession.world = level;
                loadFrame(14, 0);
                break;

            case S_NEXT_LEVEL:
                loadFrame(8, 0);
                break;

            case S_GAME:
                // Drops the key that chose gameplay, so it does not act in the first game frame.
                clearKeys();
                break;

            case S_LOAD_ASSETS:
                // Put the MIDlet version into the about text
                String version =
                    MidletHost.midlet.getAppProperty("MIDlet-Version");
                String versionStr = GameWorld.strings[1];
                int versionPos = versionStr.indexOf("|VERSION ");
                int endPos = versionStr.indexOf('|', versionPos + 1);
                GameWorld.strings[1] = versionStr.substring(0, versionPos + 9)
                    + version + versionStr.substring(endPos);

                // ── Create HUD sprites ──
                hudSprite = new GameSession();
                level.loadSpriteFrame(11);
                hudSprite.setup(11);

                statsSprite = new GameSession();
                level.loadSpriteFrame(18);
                statsSprite.setup(18);

                sceneSprite = new GameSession();
                level.loadSpriteFrame(27);
                sceneSprite.setup(27);

                // Chains straight on, so the start text follows the splash without this state ever
                // being painted.
                setState(S_START_TEXT);
                break;

            case S_MENU:
                // Each entry loads assets, makes sure the title frame 11 is decoded (loadFrame
                // skips it if already loaded) and plays sound 10.
                level.loadAssets();
                loadFrame(11, 0);
                playSound(10);
                break;

            default:
                break;
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  HUD rendering
    // ═════════════════════════════════════════════════════════════════════

    static void drawHud() {
        // HUD panel occupies x=85–96
        screenGraphics.translate(85, 0);
        screenGraphics.setClip(0, 0, 11, 65);

        // Panel background (frame 0)
        hudSprite.setFrame(0, true);
        hudSprite.draw(0, 0);

        // Life icons: full (frame 1) per two lives, half (frame 2) for the rest
        byte heartsCount = GameSession.hero.lives;
        int i;
        for (i = 0; i < heartsCount / 2; i++) {
            hudSprite.setFrame(1, false);
            hudSprite.draw(-3, -12 - i * 6);
        }
        if (heartsCount % 2 != 0) {
            hudSprite.setFrame(2, false);
            hudSprite.draw(-3, -12 - i * 6);
        }

        // Picked item icon; item 3 also shows its count
        if (GameSession.pickedItem != -1) {
            if (GameSession.pickedItem != 3) {
                statsSprite.setFrame(GameSession.pickedItem, true);
                statsSprite.draw(-6, -56);
            } else {
                statsSprite.setFrame(3, true);
                statsSprite.draw(-6, -52);
                drawText(screenGraphics, "x" + GameSession.itemCounts[GameSession.pickedItem],
                    2, 52, 0, Graphics.LEFT | Graphics.TOP);
                screenGraphics.setClip(0, 0, 11, 65);
            }
        }

        screenGraphics.translate(-85, 0);
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Text rendering
    // ═════════════════════════════════════════════════════════════════════

    /** Draws pipe-delimited text scrolling up with frameCounter; returns true once it has scrolled past. */
    static boolean scrollText(String text) {
        // y starts at 70 − frameCounter, so the text enters just below the 65 px screen and rises
        // one pixel per frame; lines are 12 px apart and only those between y 0 and 65 are drawn.
        int start = 0, end = 0;
        int y = 70 - frameCounter;
        screenGraphics.setColor(0x88ACFD);
        screenGraphics.setClip(0, 0, 96, 65);

        while (true) {
            while (end < text.length() && text.charAt(end) != '|') {
                end++;
            }
            String line = text.substring(start, end);
            if (y <= 65 && y >= 0) {
                drawText(screenGraphics, line, 48, y, 5, Graphics.HCENTER | Graphics.TOP);
            }
            y += 12;
            end++;
            start = end;
            // An empty string still yields one empty line, because the loop body runs before this
            // test.
            if (end >= text.length()) break;
        }

        // Finished once the position after the last line is above 23. With three lines that
        // position is 106 − frameCounter, which drops below 23 at frame 84.
        return y < 23;
    }

    /** Split a pipe-delimited string into segments. */
    static String[] splitLines(String text) {
        // Makes the array one longer than the pipe count, but the fill loop stops at the end of
        // the text, so a trailing pipe leaves the last entry null and an empty string gives one
        // null entry. "A|B" gives "A" and "B"; "A|" gives "A" and null.
        int count = 1, lastSplit = 0, searchPos = 0, segIdx = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '|') count++;
        }
        String[] result = new String[count];
        while (searchPos < text.length()) {
            while (searchPos < text.length() && text.charAt(searchPos) != '|') {
                searchPos++;
            }
            result[segIdx++] = text.substring(lastSplit, searchPos);
            searchPos++;
            lastSplit = searchPos;
        }
        return result;
    }

    /** Draw text with a one-pixel dark outline. */
    static void drawOutlinedText(Graphics g, String text, int x, int y, int flags) {
        // Resets the clip to the full screen, so a caller's clip does not survive this call; four
        // offset dark copies form the outline behind the light center copy.
        g.setClip(0, 0, 96, 65);
        g.setColor(0x0129BE);
        g.drawString(text, x - 1, y, flags);
        g.drawString(text, x + 1, y, flags);
        g.drawString(text, x, y - 1, flags);
        g.drawString(text, x, y + 1, flags);
        g.setColor(0x7FACFD);
        g.drawString(text, x, y, flags);
    }

    /**
     * Draws text with the bitmap font, loading the font image and glyph
     * table on first use. colorOffset selects the glyph row (0 or 5).
     */
    public static void drawText(Graphics g, String text,
            int x, int y, int colorOffset, int align) {

        // Resource 3 under "/o" is the font image; resource 4 is the glyph table of 54 records,
        // each a character, an x offset and a width, one byte apiece.
        if (fontImage == null) {
            try {
                DataInputStream in = level.openResource("/o", 3);
                byte[] buf = new byte[level.resourceLength(3)];
                in.readFully(buf);
                fontImage = Image.createImage(buf, 0, buf.length);
                level.closeStream(in);

                in = level.openResource("/o", 4);
                charMap = new char[54];
                charOffsets = new int[54];
                charWidths = new int[54];
                for (int i = 0; i < 54; i++) {
                    charMap[i] = (char) in.read();
                    charOffsets[i] = in.read();
                    charWidths[i] = in.read();
                }
                in.close();
            } catch (Exception e) {
                // Font resource not available
            }
        }

        // Lookup works on upper case. A–Z map to glyphs 0–25 and '1'–'9' to 26–34 ('3' is 28); any
        // other character, '0' included, is searched in charMap from entry 35 on.
        String upper = text.toUpperCase();
        int len = upper.length();
        byte[] glyphIdx = new byte[len];
        int totalWidth = 0;

        // Pre-measure each character; -1 marks a blank
        for (int i = 0; i < len; i++) {
            char c = upper.charAt(i);
            if (c == ' ') {
                // Spaces and characters missing from the font both advance the pen 2 px and are
                // marked −1 so the drawing pass skips them.
                totalWidth += 2;
                glyphIdx[i] = -1;
                continue;
            }
            int idx;
            if (c >= 'A' && c <= 'Z') {
                idx = c - 'A';
            } else if (c < '1' || c > '9') {
                idx = 35;
                while (idx < charMap.length) {
                    if (c == (charMap[idx] & 255)) break;
                    idx++;
                }
            } else {
                idx = 26 + c - '1';
            }
            if (idx >= charMap.length) {
                System.out.println(
                    "charactor is not in the image:" + c);
                totalWidth += 2;
                glyphIdx[i] = -1;
            } else {
                totalWidth += charWidths[idx] & 255;
                glyphIdx[i] = (byte) idx;
            }
        }

        // Adjust the start position based on alignment
        int penX = x;
        // Any anchor other than HCENTER|TOP and RIGHT|TOP, such as LEFT|TOP, starts at x.
        // Example: a 30 px string centered at 48 starts at 33.
        if (align == (Graphics.HCENTER | Graphics.TOP)) {
            penX = x - (totalWidth >> 1);
        } else if (align == (Graphics.RIGHT | Graphics.TOP)) {
            penX -= totalWidth;
        }

        // A centered or right-aligned string that starts left of x 0 is only logged; it is still
        // drawn.
        if (penX < 0) {
            System.out.println(
                "'" + upper + "' is too long to display");
        }

        // Draw each character
        for (int i = 0; i < len; i++) {
            byte idx = glyphIdx[i];
            if (idx == -1) {
                penX += 2;
                continue;
            }

            char c = upper.charAt(i);
            boolean hasUmlaut = false;
            boolean hasAccent = false;

            // Ä, Ö and Ü use their own glyph from the table plus dots copied from a one-pixel row
            // of the font image at a fixed offset, two pixels above the letter.
            if (c == '\u00c4' || c == '\u00d6' || c == '\u00dc') {
                hasUmlaut = true;
            }
            // ¡ and ¿ are drawn from their table glyph flipped vertically; after the flip the
            // 5-row band at colorOffset lies at height − 5 − colorOffset, which the y term below
            // cancels.
            if (c == '\u00a1' || c == '\u00bf') {
                hasAccent = true;
            }

            // The clip exposes one glyph cell 5 px high, so shifting the strip left by the glyph's
            // offset and up by colorOffset shows only that glyph in the chosen row.
            g.setClip(penX, y, charWidths[idx], 5);

            // Any other colorOffset is logged and nothing is drawn, but the pen still advances.
            if (colorOffset != 0 && colorOffset != 5) {
                System.out.println(
                    "This kind of color is not supported.");
            } else if (hasUmlaut) {
                // Draw the letter, then the dots above it
                g.setClip(penX, y, charWidths[idx], 5);
                g.drawImage(fontImage,
                    penX - (charOffsets[idx] & 255),
                    y - colorOffset,
                    Graphics.LEFT | Graphics.TOP);
                g.setClip(penX, y - 2, charWidths[idx], 1);
                g.drawImage(fontImage,
                    penX - 152, y - colorOffset - 2 - 4, Graphics.LEFT | Graphics.TOP);
            } else if (hasAccent) {
                // Inverted marks: draw the glyph flipped vertically
                DirectUtils.getDirectGraphics(g).drawImage(
                    fontImage,
                    penX - charOffsets[idx],
                    y - (fontImage.getHeight() - 5 - colorOffset),
                    Graphics.LEFT | Graphics.TOP,
                    DirectGraphics.FLIP_VERTICAL);
            } else {
                g.drawImage(fontImage,
                    penX - charOffsets[idx], y - colorOffset, Graphics.LEFT | Graphics.TOP);
            }

            penX += charWidths[idx];
        }
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Drawing primitives
    // ═════════════════════════════════════════════════════════════════════

    /** Builds DirectGraphics flip flags from boolean params. */
    static int buildFlags(boolean flipHorizontal, boolean flipVertical) {
        // Combines the DirectGraphics flip constants; with both false it returns 0, no
        // manipulation.
        return 0
            | (flipHorizontal ? DirectGraphics.FLIP_HORIZONTAL : 0)
            | (flipVertical ? DirectGraphics.FLIP_VERTICAL   : 0);
    }

    /** Draw a frame at the given position. */
    static void drawFrame(int frame, int x, int y) {
        // The scan length equals the width, and transparency is honoured, so alpha-0 pixels leave
        // the background showing.
        screenDirect.drawPixels(
            frames[frame], true, 0,
            frameWidth(frame), x, y,
            frameWidth(frame), frameHeight(frame),
            0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Draw a frame so that the given sub-region lands at (x, y), honouring
     * horizontal and vertical flips.
     *
     * @param frameIdx    frame index
     * @param srcColumn   source column offset
     * @param srcRow      source row offset
     * @param width       width of sub-region
     * @param height      height of sub-region
     * @param flags       DirectGraphics manipulation flags
     * @param x           target x of the sub-region
     * @param y           target y of the sub-region
     */
    static void drawFrameEx(int frameIdx, int srcColumn, int srcRow,
            int width, int height,
            int flags, int x, int y) {
        // The whole frame is drawn, shifted so the sub-region lands at (x, y); only the caller's
        // clip limits output to that region. Example: a 32 px wide frame, srcColumn 8 and width 8,
        // flipped horizontally, is drawn from x − 16.
        int dstX, dstY;

        // Horizontal flip — account for source width
        if ((flags & DirectGraphics.FLIP_HORIZONTAL) != 0) {
            dstX = x - (frameWidth(frameIdx) - srcColumn - width);
        } else {
            dstX = x - srcColumn;
        }
        // Vertical flip — account for source height
        if ((flags & DirectGraphics.FLIP_VERTICAL) != 0) {
            dstY = y - (frameHeight(frameIdx) - srcRow - height);
        } else {
            dstY = y - srcRow;
        }
        screenDirect.drawPixels(
            frames[frameIdx], true, 0,
            frameWidth(frameIdx), dstX, dstY,
            frameWidth(frameIdx), frameHeight(frameIdx),
            flags, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /** Draw a frame with the DirectGraphics context set by setDirectGraphics. */
    static void drawFrameDirect(Graphics g, int frameIdx, int x, int y) {
        // Draws into whatever surface setDirectGraphics last chose, so it must be called first.
        frameDirect.drawPixels(
            frames[frameIdx], true, 0,
            frameWidth(frameIdx), x, y,
            frameWidth(frameIdx), frameHeight(frameIdx),
            0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Copies an 8x8 cut of a frame into the scratch image, then draws it
     * with the given manipulation.
     */
    static void drawFrameCut(Graphics g, int frameIdx,
            int srcX, int srcY, int manipulation,
            int dstX, int dstY) {
        // Draws the whole frame shifted by −srcX, −srcY so the 8x8 scratch image keeps only the
        // window at (srcX, srcY); frameDirect then draws that cut with the requested manipulation.
        scratchDirect.drawPixels(
            frames[frameIdx], true, 0,
            frameWidth(frameIdx), -srcX, -srcY,
            frameWidth(frameIdx), frameHeight(frameIdx),
            0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        frameDirect.drawImage(scratchImage, dstX, dstY,
            Graphics.LEFT | Graphics.TOP, manipulation);
    }

    /** Set the DirectGraphics context. */
    static void setDirectGraphics(Graphics g) {
        // Also chooses the target used by drawFrameDirect and drawFrameCut until the next call.
        frameDirect = DirectUtils.getDirectGraphics(g);
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Frame loading & decoding
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Load a frame from a resource, decoding its indexed pixel data into
     * 4-4-4-4 ARGB for DirectGraphics.
     *
     * Header word (big-endian int):
     *   bits 0-7  : palette entries - 1
     *   bits 8-16 : height
     *   bits 17-25: width
     *   bits 26-29: bits per pixel
     *   bit  30   : first palette entry is transparent
     *
     * @param resourceIdx  resource index
     * @param paletteIdx   external palette index (0 = use inline)
     */
    static int loadFrame(int resourceIdx, int paletteIdx) {
        try {
            // Decoded frames are kept, so each index is decoded once; index 6 is never loaded
            // here. If decoding fails the entry stays null.
            if (frames[resourceIdx] != null || resourceIdx == 6) {
                return resourceIdx; // already loaded
            }

            // The whole resource is read into memory before decoding.
            DataInputStream in = level.openResource("/g", resourceIdx);
            byte[] buf = new byte[level.resourceLength(resourceIdx)];
            in.readFully(buf);
            level.closeStream(in);
            frames[resourceIdx] = decodeFrame(buf, paletteIdx);
        } catch (Exception e) {
            // Frame loading failed silently
        }
        return resourceIdx;
    }

    /** Frame width from decoded metadata. */
    static int frameWidth(int frameIdx) {
        // The decoded array ends with width then height, so width is the second-to-last short.
        return frames[frameIdx][frames[frameIdx].length - 2];
    }

    /** Frame height from decoded metadata. */
    static int frameHeight(int frameIdx) {
        return frames[frameIdx][frames[frameIdx].length - 1];
    }

    /** Decode raw frame data into 4-4-4-4 ARGB pixels followed by width and height. */
    static short[] decodeFrame(byte[] data, int paletteIdx)
            throws Exception {
        // Reads up to level.resourceLength(0) bytes of the data into a working buffer; header,
        // inline palette and pixels are all taken from that buffer.
        DataInputStream din = level.memoryStream(data, 0);
        int bufLen = level.resourceLength(0);
        byte[] buf = new byte[bufLen];
        din.read(buf);

        // Parse header
        int pos = 0;
        // Example header: 4 bits per pixel, width 16, height 8 and 16 palette entries give 4<<26 |
        // 16<<17 | 8<<8 | 15, a 48-byte palette and pixel data from byte 52.
        int header = (buf[pos++] & 255) << 24
                   | (buf[pos++] & 255) << 16
                   | (buf[pos++] & 255) << 8
                   | (buf[pos++] & 255);

        transparentFlag         = header >> 30 & 1;
        frameBits         = header >> 26 & 15;  // bits per pixel
        paletteSize       = ((header & 255) + 1) * 3;
        decodedHeight     = header >>  8 & 511;
        decodedWidth      = header >> 17 & 511;

        byte[] palette = new byte[paletteSize];

        // With an external palette the stream skips to that palette's offset from
        // GameWorld.entryTable, less the bytes already read; pixel data still starts at 4 +
        // paletteSize in the buffer.
        if (paletteIdx != 0) {
            // External palette further on in the stream
            din.skip(GameWorld.readInt(
                GameWorld.entryTable, 4 * (paletteIdx - 1) + 2
            ) - bufLen);
            din.read(palette);
        } else {
            // Inline palette
            System.arraycopy(buf, 4, palette, 0, paletteSize);
        }
        level.closeStream(din);

        // Two trailing size shorts
        short[] result = new short[decodedWidth * decodedHeight + 2];

        // Decode pixel data
        int offset = 4 + paletteSize;
        // The mask also removes the copies of the sign bit that shifting a signed byte brings in.
        int mask = (1 << frameBits) - 1;

        for (int row = 0; row < decodedHeight; row++) {
            // Each row starts with one byte that the decoder skips, and every row starts on a byte
            // boundary.
            offset++;  // skip one byte at the start of each row
            int col = 0;
            while (col < decodedWidth) {
                byte packed = buf[offset++];
                // Pixels are packed most significant first; at 4 bits per pixel, sub 0 shifts
                // right by 4 and sub 1 by 0. The column test stops mid-byte at the row's end.
                for (int sub = 0; sub < 8 / frameBits && col < decodedWidth; col++, sub++) {
                    // The pixel value times 3 gives the byte offset of its red, green and blue
                    // entries.
                    int paletteEntry = 3 * (packed >> 8 - frameBits * (sub + 1) & mask);

                    // Build 4-4-4-4 ARGB from the top 4 bits of each channel
                    result[col + row * decodedWidth] = -4096; // 0xF000 (opaque)
                    // Example: palette color red FF, green 80, blue 10 gives 0xF000 + 0xF00 + 0x80
                    // + 0x1 = 0xFF81.
                    result[col + row * decodedWidth] +=
                        (palette[paletteEntry]     & 240) << 4;
                    result[col + row * decodedWidth] +=
                        palette[paletteEntry + 1] & 240;
                    result[col + row * decodedWidth] +=
                        (palette[paletteEntry + 2] & 240) >> 4;

                    // First palette entry becomes transparent when flagged
                    if (transparentFlag == 1 && paletteEntry == 0) {
                        result[col + row * decodedWidth] &= 4095; // 0x0FFF (alpha=0)
                    }
                }
            }
        }

        // Trailing metadata
        result[result.length - 2] = (short) decodedWidth;
        result[result.length - 1] = (short) decodedHeight;

        return result;
    }

    // ═════════════════════════════════════════════════════════════════════
    //  Sound
    // ═════════════════════════════════════════════════════════════════════

    /** Load all sound effects from the raw resource. */
    static void loadSounds() {
        // Resource 2 under "/o" holds every effect back to back; each effect's length comes from
        // level.resourceLength with the effect's index. If loading fails, soundData can be null or
        // partly filled, which playSound checks.
        try {
            DataInputStream in = level.openResource("/o", 2);
            byte[] buf = new byte[level.resourceLength(2)];
            in.readFully(buf);
            level.closeStream(in);

            DataInputStream din = level.memoryStream(buf, 0);
            GameScreen.soundData = new byte[GameWorld.soundCount][];
            for (int i = 0; i < GameWorld.soundCount; i++) {
                GameScreen.soundData[i] =
                    new byte[level.resourceLength(i)];
                din.readFully(GameScreen.soundData[i]);
            }
            level.closeStream(din);
        } catch (Exception e) {
            // Sound loading failed silently
        }
    }

    /** Play a sound effect by index. */
    static void playSound(int idx) {
        // With sound off nothing plays, not even the feedback sounds of the menus.
        if (!soundOn) return;
        // Entries that were never loaded are skipped without error.
        if (GameScreen.soundData != null
                && GameScreen.soundData[idx] != null) {
            try {
                // One Sound object is reused. After the first, each play re-initialises it with
                // the new data, stopping it first while it is playing.
                if (GameScreen.sound == null) {
                    GameScreen.sound =
                        new Sound(GameScreen.soundData[idx], 1);
                    // 255 is the highest gain Sound accepts.
                    GameScreen.sound.setGain(255);
                    GameScreen.sound.play(1);
                } else {
                    // A playing effect is stopped before re-initialising, so a new sound always
                    // cuts off the previous one.
                    if (GameScreen.sound.getState() == Sound.SOUND_PLAYING) {
                        GameScreen.sound.stop();
                    }
                    GameScreen.sound.init(
                        GameScreen.soundData[idx], 1);
                    GameScreen.sound.play(1);
                }
            } catch (Exception e) {
                // Ignore sound errors
            }
        }
    }
}
