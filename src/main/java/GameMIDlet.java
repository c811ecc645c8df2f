/*
 * Runs the game's lifecycle: the first start builds the canvas and its loop thread, later starts
 * only clear the pause flag, and destroy ends the loop.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows GameCanvas full screen and sets its frame loop going.
 */
public class GameMIDlet extends MIDlet {

    private GameCanvas canvas;

    protected void startApp() {
        // A resume after pauseApp finds the canvas set, so no second canvas or thread starts.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
        GameCanvas.paused = false;
    }

    protected void pauseApp() {
        GameCanvas.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        // GameCanvas.run loops only while instance is its canvas, so clearing it ends the thread
        // after the current frame.
        GameCanvas.instance = null;
    }
}
