/**
 * An item from DigitFont.itemTable; value is the amount it restores.
 */
public class Item extends BaseRecord {

    /**
     * 2 one member, 3 all members; any other value cannot be used in battle.
     */
    byte targetType;
    /**
     * 1 HP, 2 MP, 10 revive.
     */
    byte effectType;
    byte icon;
    String description;

    Item(int id) {
        // itemTable row: [0] value, [1] targetType, [2] effectType, [3] icon. Names and
        // descriptions share the row's index.
        short[] row = DigitFont.itemTable[id];
        name = DigitFont.itemNames[id];
        description = DigitFont.itemDescriptions[id];
        value = row[0];
        targetType = (byte) row[1];
        effectType = (byte) row[2];
        // icon indexes GameCanvas.iconColours, so it must be 0-5.
        icon = (byte) row[3];
    }
}
