import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The level: reads the resource containers, holds the strings and the map, draws the play area
 * and runs one step of play a frame.
 *
 * A container is a short N, then N ints, the end offset of each entry counted from the end of
 * that table, then the entries; an entry may itself be a container.
 */
public class GameWorld {

    static String[] strings;
    static int colorDepth = 0;          // bits of colour the display has
    static int currentLevelId = 0;
    static int[] progress;              // one per level, 1 once reached
    static byte[] entryTable;           // the table of the container last opened
    static int soundCount = 11;
    static final int FIRST_LEVEL = 28;  // level n is "/o" entry 28 + n

    // The map of the current level
    int width, height, startX, startY;
    String text = "";
    byte[] tiles;

    GameSession actor;                  // the one the view follows
    int viewX, viewY;
    int holdFrames;                     // frames a direction has been held

    static int readInt(byte[] b, int off) {
        return (b[off] & 255) << 24 | (b[off + 1] & 255) << 16
            | (b[off + 2] & 255) << 8 | (b[off + 3] & 255);
    }

    /** Opens a container resource, reads its table into entryTable and skips to entry i. */
    DataInputStream openResource(String name, int i) throws IOException {
        return openEntry(getClass().getResourceAsStream(name), i);
    }

    /** The same as openResource over a container held in bytes. */
    DataInputStream memoryStream(byte[] data, int i) throws IOException {
        return openEntry(new ByteArrayInputStream(data), i);
    }

    static DataInputStream openEntry(InputStream stream, int i) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        int n = in.readUnsignedShort();
        entryTable = new byte[2 + 4 * n];
        entryTable[0] = (byte) (n >> 8);
        entryTable[1] = (byte) n;
        in.readFully(entryTable, 2, 4 * n);
        in.skipBytes(entryStart(i));
        return in;
    }

    /** Offset of entry i of entryTable from the end of the table: the end of entry i - 1. */
    static int entryStart(int i) {
        return i == 0 ? 0 : readInt(entryTable, 2 + 4 * (i - 1));
    }

    /** Length of entry i of entryTable. */
    int resourceLength(int i) {
        return readInt(entryTable, 2 + 4 * i) - entryStart(i);
    }

    void closeStream(DataInputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            // Nothing left to release
        }
    }

    /** Reads the strings and makes room for the frames and the progress of each level. */
    void init() {
        try {
            DataInputStream in = openResource("/o", 0);
            progress = new int[entryTable.length / 4 - FIRST_LEVEL];
            strings = new String[in.readShort()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = in.readUTF();
            }
            closeStream(in);
            closeStream(openResource("/g", 0));
            GameScreen.frames = new short[entryTable.length / 4][];
        } catch (IOException e) {
            // Resources not available
        }
        for (int n = Display.getDisplay(MidletHost.midlet).numColors(); n > 1; n >>= 1) {
            colorDepth++;
        }
    }

    void loadAssets() {
        if (GameScreen.soundData == null) {
            GameScreen.loadSounds();
        }
    }

    /** Loads the "/g" frame that sprite definition id draws from. */
    void loadSpriteFrame(int id) {
        try {
            DataInputStream in = openResource("/o", id);
            int frame = in.read();
            closeStream(in);
            GameScreen.loadFrame(frame, 0);
        } catch (IOException e) {
            // Sprite definition not available
        }
    }

    /** Drops the hero, so the level starts again with full lives. */
    void reset() {
        GameSession.hero = null;
    }

    boolean canContinue() {
        return progress[currentLevelId] != 0;
    }

    /** A bar that grows over the ten loading frames. */
    void drawLoading(int frame) {
        Graphics g = GameScreen.screenGraphics;
        g.setClip(0, 0, 96, 65);
        g.setColor(0xFFFFFF);
        g.fillRect(18, 62, 6 * frame, 2);
    }

    /** Reads level currentLevelId: its size, start tile, text and tiles. */
    void loadLevelData() {
        try {
            DataInputStream in = openResource("/o", FIRST_LEVEL + currentLevelId);
            width = in.read();
            height = in.read();
            startX = in.read();
            startY = in.read();
            text = in.readUTF();
            tiles = new byte[width * height];
            in.readFully(tiles);
            closeStream(in);
        } catch (IOException e) {
            // Level not available
        }
        GameScreen.loadFrame(2, 0);
    }

    void follow(GameSession s) {
        actor = s;
    }

    /** Puts the hero on the start tile, making it anew for the first level or after reset. */
    void setupLevel() {
        GameSession hero = GameSession.hero;
        if (hero == null || currentLevelId == 0) {
            hero = new GameSession();
            hero.lives = 5;
            hero.maxHitPoints = 3;
            loadSpriteFrame(1);
            hero.setup(1);
            GameSession.hero = hero;
        }
        hero.moveTo(startX, startY);
        hero.hitPoints = hero.maxHitPoints;
        hero.setMode(0);
        GameSession.respawnTile = startX << 16 | startY;
        follow(hero);
        progress[currentLevelId] = 1;
        if (text.length() > 0) {
            GameScreen.dialogText = text;
            GameScreen.dialogPage = 0;
            GameScreen.dialogVisible = true;
        }
    }

    /** Centres the 85x65 view on the actor, kept inside the map. */
    void centerView() {
        viewX = Math.max(0, Math.min(actor.x - 38, width * 8 - 85));
        viewY = Math.max(0, Math.min(actor.y - 28, height * 8 - 65));
    }

    void clearView() {
        Graphics g = GameScreen.screenGraphics;
        g.setClip(0, 0, 85, 65);
        g.setColor(0x000000);
        g.fillRect(0, 0, 85, 65);
    }

    /** Draws the visible tiles, tile t being the 8x8 cut at x = 8t of the tile set. */
    void drawWorld() {
        centerView();
        Graphics g = GameScreen.screenGraphics;
        GameScreen.setDirectGraphics(g);
        g.setClip(0, 0, 85, 65);
        for (int ty = viewY / 8; ty < height && ty * 8 - viewY < 65; ty++) {
            for (int tx = viewX / 8; tx < width && tx * 8 - viewX < 85; tx++) {
                GameScreen.drawFrameCut(g, 2, 8 * tiles[ty * width + tx], 0, 0,
                    tx * 8 - viewX, ty * 8 - viewY);
            }
        }
    }

    /** Runs one step of play unless only the level is being drawn, then draws the hero. */
    void stepAndDrawHero() {
        if (!GameScreen.drawingLevel) {
            step();
        }
        GameSession.hero.draw(viewX, viewY);
    }

    void step() {
        int pressed = GameScreen.pressedKeys;
        int held = GameScreen.heldKeys;
        if ((pressed & 0x800) != 0) {
            GameScreen.instance.setState(GameScreen.S_CONFIRM_HELP);
            return;
        }
        // The level text shows while '5' is held; letting go clears hintShown.
        if ((held & 0x100) != 0 && !GameScreen.dialogVisible && !GameSession.hintShown) {
            GameSession.hintShown = true;
            GameScreen.dialogText = text;
            GameScreen.messageVisible = true;
        } else if (!GameSession.hintShown) {
            GameScreen.messageVisible = false;
        }

        // A direction moves on its press, then every fourth frame while held.
        int keys = pressed & 0xFF;
        if (keys != 0) {
            holdFrames = 0;
        } else if ((held & 0xFF) != 0 && ++holdFrames % 4 == 0) {
            keys = held & 0xFF;
        }
        // Bits: 1 left, 2 right, 4 up, 8 down, 0x10 '1', 0x20 '7', 0x40 '3', 0x80 '9'
        int dx = ((keys & 0xC2) != 0 ? 1 : 0) - ((keys & 0x31) != 0 ? 1 : 0);
        int dy = ((keys & 0xA8) != 0 ? 1 : 0) - ((keys & 0x54) != 0 ? 1 : 0);
        GameSession hero = GameSession.hero;
        if (dx != 0) {
            hero.setFrame(hero.frame, dx > 0);
        }
        int nx = hero.tileX + dx;
        int ny = hero.tileY + dy;
        if ((dx | dy) == 0 || nx < 0 || ny < 0 || nx >= width || ny >= height
                || tiles[ny * width + nx] == 1) {
            return;
        }
        hero.moveTo(nx, ny);
        enter(hero, ny * width + nx);
    }

    /** What the tile at index i does to the hero that has just entered it. */
    void enter(GameSession hero, int i) {
        int tile = tiles[i];
        if (tile == 2) {
            hero.hitPoints--;
            GameScreen.toastText = strings[23];
            GameScreen.toastVisible = true;
            GameScreen.playSound(2);
            if (hero.hitPoints <= 0) {
                hero.setMode(1);
                GameSession.livesLeft = -1;
                GameScreen.instance.setState(GameScreen.S_DEATH_FADE);
            }
        } else if (tile == 3) {
            for (int j = 0; j < tiles.length; j++) {
                if (tiles[j] == 7) {
                    GameScreen.dialogText = strings[5];
                    GameScreen.dialogPage = 0;
                    GameScreen.textCentered = true;
                    GameScreen.dialogVisible = true;
                    return;
                }
            }
            GameScreen.playSound(4);
            if (currentLevelId + 1 < progress.length) {
                currentLevelId++;
                GameScreen.instance.setState(GameScreen.S_NEXT_LEVEL);
            } else {
                GameScreen.instance.setState(GameScreen.S_ENDING);
            }
        } else if (tile >= 4) {
            GameSession.pickedItem = tile - 4;
            GameSession.itemCounts[tile - 4]++;
            tiles[i] = 0;
            GameScreen.toastText = strings[22];
            GameScreen.toastVisible = true;
            GameScreen.needsRedraw = true;
            GameScreen.playSound(0);
        }
    }
}
