import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A person on the map. Its sprite uses the hero's walking sequences with its own image
 * /npc<image>.png; position holds it in map pixels.
 */
public class Npc {

    byte image;
    byte tileX;
    byte tileY;
    /**
     * Walking sequence it stands in: 0 down, 1 left, 2 up, 3 right.
     */
    byte sequence;
    /**
     * Tile row it was placed on; GameCanvas.overlays is sorted by it.
     */
    byte row;
    AnimatedSprite position;

    /**
     * Reads image, tile x, tile y and sequence, a byte each.
     */
    void readData(DataInputStream input) throws IOException {
        image = input.readByte();
        tileX = input.readByte();
        tileY = input.readByte();
        sequence = input.readByte();
    }

    void spawn() throws IOException {
        // This needs GameCanvas.playerSprite loaded first, since its AnimSet is shared.
        position = new AnimatedSprite(GameCanvas.playerSprite.anim, new Image[]{Image.createImage("/npc" + image + ".png")});
        // Not playing: the NPC holds the first frame of its walking sequence.
        position.setAction(sequence, false, false);
        // Tiles are 16 px: tile (3, 5) is pixel (48, 80).
        position.x = tileX << 4;
        position.y = tileY << 4;
        row = tileY;
    }

    void draw(Graphics g, int cameraLeft, int cameraTop) {
        // Subtracting the camera offset turns map pixels into screen pixels.
        position.drawAt(g, position.x - cameraLeft, position.y - cameraTop, false, false);
    }
}
