/*
 * A MIDlet that builds one game canvas, shows it whenever the app starts or resumes, and starts
 * its thread only on the first start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 《混沌之刃》主入口
 */
public class ChaosBlade extends MIDlet {

    /**
     * Set by the constructor, so other code can reach the running MIDlet.
     */
    public static MIDlet instance;
    private GameCanvas canvas;
    private Display display;
    private boolean firstRun;

    public ChaosBlade() {
        instance = this;
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        firstRun = true;
    }

    public void startApp() {
        display.setCurrent(canvas);
        // startApp runs again after each resume, so this flag keeps the thread from starting
        // twice.
        if (firstRun) {
            canvas.startThread();
            firstRun = false;
        }
    }

    public void pauseApp() {}

    public void destroyApp(boolean unconditional) {}
}
