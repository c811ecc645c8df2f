import java.io.DataInputStream;
import java.io.IOException;

/**
 * A level event: it starts a sequence of level steps. Flags bit 16 makes it fire when the hero
 * ends a step on its tile; other positive flags fire it as soon as no sequence runs.
 */
public class ScriptEvent {

    byte flags;
    byte sequence;
    byte tileX;
    byte tileY;
    /**
     * Set by init; firing clears it, so an event fires once a level load.
     */
    boolean armed;

    /**
     * Reads flags, sequence, tile x and tile y, a byte each.
     */
    void readData(DataInputStream input) throws IOException {
        // The four reads must stay in this order, since each event takes exactly four bytes of the
        // stream.
        flags = input.readByte();
        sequence = input.readByte();
        tileX = input.readByte();
        tileY = input.readByte();
    }

    /**
     * Sets armed to true, and firing clears it again.
     */
    void init() {
        armed = true;
    }
}
