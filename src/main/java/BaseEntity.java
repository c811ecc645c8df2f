import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * What every unit on the battle field shares: its status (0 none, 1-6 a status, -1 fallen, -3 not
 * in this battle), the rounds the status has left, and its battle sprite.
 */
public class BaseEntity {

    byte status;
    byte statusTurns;
    AnimatedSprite sprite;
    /**
     * Pose sequences every battle sprite shares: 0 stand, 1 strike, 2 hurt, 3 fallen, 4 cast.
     */
    static AnimSet unitAnim;

    /**
     * Loads the battle sprite of a kind (0 party, 1 enemy, 2 helper, 3 grown helper) from
     * /u<kind>_<id>.png.
     */
    void loadSprite(byte kind, byte id) {
        try {
            // The pose sequences load only with the first sprite, and every later unit shares the
            // same AnimSet.
            if (unitAnim == null) {
                unitAnim = new AnimSet();
                unitAnim.loadResource("/unit.anim");
            }
            // Kind 1, id 3 reads /u1_3.png, a single image for the whole pose set.
            sprite = new AnimatedSprite(unitAnim, new Image[]{Image.createImage("/u" + kind + "_" + id + ".png")});
        } catch (IOException e) {
            // On a failed load, sprite keeps its earlier value, which is null for a new unit, and
            // the error is only printed.
            e.printStackTrace();
        }
    }

    /**
     * Enemies name their battle slot too; every unit gets a sprite of its own, so the slot does
     * not change what is loaded.
     */
    void loadSprite(byte kind, byte id, byte slot) {
        loadSprite(kind, id);
    }
}
