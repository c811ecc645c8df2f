/**
 * A helper spirit; the first active one joins each battle and acts on its own.
 */
public class Helper extends BaseEntity {

    /**
     * 1 joins battles.
     */
    byte active;
    byte level;
    short attack;
    byte[] skillIds;

    Helper(int id) {
        // helperTable row: [0] active, [1] level, [2] attack.
        active = (byte) DigitFont.helperTable[id][0];
        level = (byte) DigitFont.helperTable[id][1];
        attack = DigitFont.helperTable[id][2];
        // This keeps the table's own array, not a copy.
        skillIds = DigitFont.helperSkills[id];
    }

    byte skillCount() {
        return (byte) skillIds.length;
    }
}
