/*
 * Reads one item definition from a DataInputStream: three UTF strings, then byte and short fields
 * in fixed order. The payload is not read here.
 */
import java.io.DataInputStream;
import java.io.IOException;

public class ItemDef {

    String title;
    String author;
    String description;
    byte tier;
    byte slot;
    byte cost;
    short price;
    byte count;
    byte[] payload;
    short duration;

    void readFrom(DataInputStream stream) throws IOException {
        title = stream.readUTF();
        author = stream.readUTF();
        description = stream.readUTF();
        tier = stream.readByte();
        slot = stream.readByte();
        cost = stream.readByte();
        price = stream.readShort();
        count = stream.readByte();
        // The stored byte is multiplied by ten, so 6 gives 60.
        duration = (short) (stream.readByte() * 10);
    }
}
