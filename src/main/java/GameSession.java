import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sprite drawn from a frame of "/g"; the hero is one. The statics hold the game state.
 */
public class GameSession {

    static boolean hintShown = false;   // the level text is up while '5' is held
    static boolean fastMode = false;
    static GameWorld world;
    static GameSession hero;
    static int livesLeft = 0;           // -1 once the hero died, till a life is taken
    static int respawnTile;             // x << 16 | y
    static int pickedItem = -1;         // type of the last item picked
    static int[] itemCounts = new int[4]; // items picked, per type

    byte lives;
    int tileX, tileY;
    int hitPoints, maxHitPoints;
    int x, y;                           // pixel position in the map

    // Sprite definition: the "/g" frame, a frame count, then srcX, srcY, w, h, pivotX, pivotY a frame.
    byte[] def;
    int frame;
    boolean right;

    /** Reads sprite definition id ("/o" entry id); frame 0, position 0, 0. */
    void setup(int id) {
        try {
            DataInputStream in = world.openResource("/o", id);
            def = new byte[world.resourceLength(id)];
            in.readFully(def);
            world.closeStream(in);
        } catch (IOException e) {
            // Sprite definition not available
        }
        setFrame(0, true);
        x = 0;
        y = 0;
    }

    /** Selects the frame to draw; right false draws it mirrored. */
    void setFrame(int f, boolean right) {
        frame = f;
        this.right = right;
    }

    /** Draws the current frame with its pivot at (x - viewX, y - viewY). */
    void draw(int viewX, int viewY) {
        int o = 2 + 6 * frame;
        int dx = x - viewX - def[o + 4];
        int dy = y - viewY - def[o + 5];
        GameScreen.screenGraphics.setClip(dx, dy, def[o + 2], def[o + 3]);
        GameScreen.drawFrameEx(def[0], def[o], def[o + 1], def[o + 2], def[o + 3],
            GameScreen.buildFlags(!right, false), dx, dy);
    }

    void moveTo(int tx, int ty) {
        tileX = tx;
        tileY = ty;
        x = 8 * tx;
        y = 8 * ty;
    }

    /** 0 alive, 1 dead; each mode has the frame of its number. */
    void setMode(int m) {
        setFrame(m, right);
    }
}
