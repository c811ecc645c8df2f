/**
 * An enemy's record, as GameCanvas.enemyData holds it; each battle works on a copy.
 */
public class UnitStats extends BaseRecord {

    int hp;
    short attack;
    short defense;
    byte level;
    byte id;
    byte skillId;
    short skillDamage;
    short exp;
    short gold;
    /**
     * Drop chances in tenths of a percent, with the items they give.
     */
    short dropRate1;
    short dropRate2;
    byte dropItem1;
    byte dropItem2;
    /**
     * Where the status icon stands from the sprite's foot point: x right, y up.
     */
    byte offsetX;
    byte offsetY;
    byte speed;

    /**
     * Enemy id from DigitFont.enemyTable.
     */
    UnitStats(int id) {
        // Row columns: hp, attack, defense, level, skill id, skill damage, exp, gold, drop rate 1,
        // drop item 1, drop rate 2, drop item 2, offset x, offset y, speed.
        short[] row = DigitFont.enemyTable[id];
        this.id = (byte) id;
        name = DigitFont.enemyNames[id];
        hp = row[0];
        attack = row[1];
        defense = row[2];
        // The byte casts keep the low 8 bits, so these columns need values from -128 to 127.
        level = (byte) row[3];
        skillId = (byte) row[4];
        skillDamage = row[5];
        exp = row[6];
        gold = row[7];
        dropRate1 = row[8];
        dropItem1 = (byte) row[9];
        dropRate2 = row[10];
        dropItem2 = (byte) row[11];
        offsetX = (byte) row[12];
        offsetY = (byte) row[13];
        speed = (byte) row[14];
    }

    /**
     * An empty record for copyFrom to fill.
     */
    UnitStats() {
    }

    /**
     * Copies every field, BaseRecord's name, value and type included, so a battle can lower hp on
     * the copy and leave the enemyData record as it was. A new field needs a line here too.
     */
    void copyFrom(UnitStats other) {
        name = other.name;
        value = other.value;
        type = other.type;
        hp = other.hp;
        attack = other.attack;
        defense = other.defense;
        level = other.level;
        id = other.id;
        skillId = other.skillId;
        skillDamage = other.skillDamage;
        exp = other.exp;
        gold = other.gold;
        dropRate1 = other.dropRate1;
        dropRate2 = other.dropRate2;
        dropItem1 = other.dropItem1;
        dropItem2 = other.dropItem2;
        offsetX = other.offsetX;
        offsetY = other.offsetY;
        speed = other.speed;
    }
}
