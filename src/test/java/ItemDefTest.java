/*
 * Builds one item record with DataOutputStream, in the order ItemDef.readFrom reads it, then
 * checks each field and that reading stops at the record's end.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ItemDefTest {

    @Test
    public void aRecordWrittenInFieldOrderReadsBackWithTheDurationScaledByTen() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF("火水晶");
        out.writeUTF("铁匠");
        out.writeUTF("一块发热的水晶。");
        out.writeByte(2);
        out.writeByte(5);
        out.writeByte(-3);
        out.writeShort(1200);
        out.writeByte(7);
        // The duration byte is read signed and multiplied by ten, so -128 becomes -1280, the
        // bottom of the byte's range.
        out.writeByte(-128);
        // A byte past the record, left in the stream to show that readFrom takes only its own
        // fields.
        out.writeByte(99);
        ItemDef item = new ItemDef();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        item.readFrom(in);
        assertEquals("火水晶", item.title);
        assertEquals("铁匠", item.author);
        assertEquals("一块发热的水晶。", item.description);
        assertEquals(2, item.tier);
        assertEquals(5, item.slot);
        assertEquals(-3, item.cost);
        assertEquals(1200, item.price);
        assertEquals(7, item.count);
        assertEquals(-1280, item.duration);
        assertEquals("the record ends after its duration byte", 99, in.readByte());
    }
}
