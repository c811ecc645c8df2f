import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the game the way MicroEmulator does (see HostRunner) and plays it frame by frame.
 */
public class GameTestSupport {

    static GameMIDlet midlet;
    static GameCanvas canvas;
    static Image screen;

    /**
     * A new game through GameMIDlet.startApp. On the headless device the frame loop's repaints
     * draw nothing, so the test draws the frames.
     */
    static void startGame() throws Exception {
        midlet = new GameMIDlet();
        midlet.startApp();
        canvas = GameCanvas.instance;
        // A 240x320 image off screen that frames are drawn on, so pixel() can read them.
        screen = Image.createImage(240, 320);
    }

    /**
     * A new game played past its opening sequence: FIRE now and then, until the hero is the
     * player's.
     */
    static void startGameAfterOpening() throws Exception {
        startGame();
        // i == 0 lets the first frame run before actionIndex is read. The loop stops when it is
        // -1, after at most 3000 frames, with a FIRE every fifth frame.
        for (int i = 0; i < 3000 && (i == 0 || GameCanvas.player.actionIndex != -1); i++) {
            frames(1);
            if (i % 5 == 4) {
                press(Canvas.FIRE);
            }
        }
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            Graphics g = screen.getGraphics();
            canvas.paint(g);
        }
    }

    /**
     * A key pressed and let go; soft keys as -6 and -7, the others as game actions.
     */
    static void press(int key) {
        // Soft keys have no game action, so their raw codes go straight through.
        int code = key == -6 || key == -7 ? key : canvas.getKeyCode(key);
        canvas.keyPressed(code);
        canvas.keyReleased(code);
    }

    /**
     * Walks one tile with a key: the press and the 8 frames of 2 px.
     */
    static void step(int key) {
        press(key);
        frames(8);
    }

    static int pixel(int x, int y) {
        return pixel(screen, x, y);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /**
     * Starts a battle as level step 9 does, on the map after the opening.
     */
    static void startBattle(int enemy1, int enemy2, int enemy3, int mode) throws Exception {
        startGameAfterOpening();
        BattleEngine.startBattleFromData(new byte[]{(byte) enemy1, (byte) enemy2, (byte) enemy3}, (byte) 0, (byte) mode);
    }

    /**
     * Plays the battle, choosing attack on the first standing enemy at each command turn, until
     * the result screen or until the battle is left; returns the number of commands given.
     */
    static int attackUntilTheEnd() {
        int commands = 0;
        // Stops at the result phase, when the battle is left, or after 5000 frames.
        for (int i = 0; i < 5000 && GameCanvas.state == 2 && BattleEngine.phase != 3; i++) {
            frames(1);
            if (commandTurn()) {
                press(Canvas.FIRE);
                press(Canvas.FIRE);
                commands++;
            }
        }
        return commands;
    }

    static boolean commandTurn() {
        // Only a member's command wheel, with no action pending and no toast, counts as a command
        // turn.
        return GameCanvas.state == 2 && !BattleEngine.actionReady && BattleEngine.phase == 1 && BattleEngine.subPhase == 3
                && !GameCanvas.toastVisible;
    }

    /**
     * Draws frames until a party member's command turn.
     */
    static void framesUntilCommand() {
        for (int i = 0; i < 1000 && !commandTurn(); i++) {
            frames(1);
        }
    }

    /**
     * Random numbers from a fixed list, over and over, in place of BattleEngine's rolls.
     */
    static class Rolls extends Random {
        private final int[] values;
        private int next;

        Rolls(int... values) {
            this.values = values;
        }

        public int nextInt() {
            // The index wraps, so one value repeats for every roll. Only nextInt() is replaced;
            // Random's other methods never read this list.
            return values[next++ % values.length];
        }
    }
}
