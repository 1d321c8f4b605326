import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game screen and starts its frame loop.
 */
public class MidletHost extends MIDlet {

    static MidletHost midlet;

    protected void startApp() {
        // Called again when the phone resumes the MIDlet; only the first call starts the game.
        if (midlet != this) {
            midlet = this;
            GameScreen screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
