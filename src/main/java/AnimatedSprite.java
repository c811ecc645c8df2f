import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One playing instance of an AnimSet drawn from its own images. anState is the state
 * AnimSet.advance works on: current part set, sequence, step and tick count.
 */
public class AnimatedSprite {

    AnimSet anim;
    Image[] images;
    int x;
    int y;
    int[] anState = new int[4];
    private boolean playing;
    private boolean looping;
    private boolean finished;

    public AnimatedSprite(AnimSet anim, Image[] images) {
        this.anim = anim;
        this.images = images;
    }

    /**
     * Starts sequence seq from its first step. Without play the sprite holds that step; with
     * loop it starts over after the last step, otherwise it holds the last one.
     */
    void setAction(int seq, boolean play, boolean loop) {
        anState[1] = seq;
        anState[2] = 0;
        anState[3] = 0;
        // anState[0] is the frame drawn; taking it from step 0 here lets a sprite that is not
        // playing show that step before any update.
        anState[0] = anim.getFrameIndex(seq, 0);
        playing = play;
        looping = loop;
        finished = false;
    }

    void update() {
        // A sprite that is not playing never advances, and finished stays set until the next
        // setAction.
        if (playing && anim.advance(anState, looping)) {
            finished = true;
        }
    }

    /**
     * True once the sequence has passed its last step, looping or not.
     */
    boolean isFinished() {
        return finished;
    }

    void draw(Graphics g) {
        drawAt(g, x, y, false, false);
    }

    /**
     * The x and y given here are used instead of the sprite's own fields.
     */
    void drawAt(Graphics g, int x, int y, boolean mirrorX, boolean mirrorY) {
        drawFrame(g, x, y, anState[0], mirrorX, mirrorY);
    }

    void drawFrame(Graphics g, int x, int y, int frame, boolean mirrorX, boolean mirrorY) {
        anim.drawFrame(g, images, x, y, frame, mirrorX, mirrorY);
    }
}
