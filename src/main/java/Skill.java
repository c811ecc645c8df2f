/**
 * A skill from DigitFont.skillTable; its animation script is filled by
 * BattleEngine.loadSkillData.
 */
public class Skill {

    String name;
    String description;
    short mpCost;
    short hitRate;
    short power;
    /**
     * 0 one enemy, 1 all enemies, 2 one member, 3 all members.
     */
    byte targetType;
    /**
     * 1 HP, 2 MP, 0 neither.
     */
    byte effectType;
    byte[] script;

    /**
     * The id indexes skillTable, skillNames and skillDescriptions alike, so all three need an
     * entry for it; script stays null here.
     */
    Skill(int id) {
        short[] row = DigitFont.skillTable[id];
        name = DigitFont.skillNames[id];
        description = DigitFont.skillDescriptions[id];
        mpCost = row[0];
        hitRate = row[1];
        power = row[2];
        // The byte casts keep only the low 8 bits of each short.
        targetType = (byte) row[3];
        effectType = (byte) row[4];
    }
}
