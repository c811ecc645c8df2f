import javax.microedition.lcdui.Graphics;

/**
 * A box with a text and two soft-key labels drawn over the screen. Its left soft key confirms
 * into BattleEngine.subPhase = next, its right one closes it.
 */
public class Dialog {

    boolean visible;
    byte next;
    private String text;
    private int colour;
    private String leftLabel;
    private String rightLabel;

    /**
     * style and icon are the caller's look bytes; this dialog has one look.
     */
    void init(String text, int colour, byte style, byte icon, String leftLabel, String rightLabel, byte next) {
        this.text = text;
        this.colour = colour;
        this.leftLabel = leftLabel;
        this.rightLabel = rightLabel;
        this.next = next;
        visible = true;
    }

    void onKey(int key) {
        // -6 and -7 are the soft keys as GameCanvas.keyPressed passes them on. The right key
        // closes the dialog without touching subPhase.
        if (key == -6) {
            BattleEngine.subPhase = next;
            visible = false;
        } else if (key == -7) {
            visible = false;
        }
    }

    void draw(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(colour);
        g.fillRect(30, 110, 180, 100);
        g.setColor(6040576);
        // drawRect covers width+1 by height+1 pixels, so 179 by 99 outlines the 180 by 100 fill
        // exactly.
        g.drawRect(30, 110, 179, 99);
        GameCanvas.drawWrappedText(g, text, 38, 118, 0, 14794359, 3674113, 164);
        // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, which puts the labels in the
        // bottom screen corners.
        GameCanvas.drawOutlinedText(g, leftLabel, 0, 320, 36, 14794359, 3674113);
        GameCanvas.drawOutlinedText(g, rightLabel, 240, 320, 40, 14794359, 3674113);
    }
}
