import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏主MIDlet类
 * 处理游戏的生命周期管理
 */
public class GloftFBPT extends MIDlet {

    public static GloftFBPT instance;
    public static Display display;
    public static GameCanvas canvas;

    /**
     * Display and canvas are created once here, so startApp and pauseApp can reach them through
     * the static fields on every resume.
     */
    public GloftFBPT() {
        instance = this;
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
    }

    public void startApp() {
        canvas.onResume();
    }

    public void pauseApp() {
        canvas.onPause();
    }

    public void destroyApp(boolean unconditional) {
        // The sound player is stopped and released before the MIDlet reports itself destroyed.
        GameCanvas.stopSound();
        display = null;
        canvas = null;
        notifyDestroyed();
    }
}
