/**
 * A member of the party; its base values and growth come from DigitFont.heroTable.
 */
public class PartyMember extends BaseEntity {

    byte id;
    byte level = 1;
    int exp;
    /**
     * [0] HP, [1] MP.
     */
    int[] current = new int[2];
    int maxHp;
    int maxMp;
    /**
     * Skill ids, real ones first; 100 marks an empty slot.
     */
    byte[] skills = new byte[8];
    /**
     * Slot 5 holds the index of the worn gear (crystal) in GameCanvas.gear.
     */
    byte[] equipment = new byte[6];
    private short[] base;

    PartyMember(int id) {
        this.id = (byte) id;
        base = DigitFont.heroTable[id];
        // heroTable row: [0] HP, [1] MP, [2] attack, [3] defense, [4] speed, [5]-[8] per-level HP,
        // MP, attack and defense. A member starts at full HP and MP.
        maxHp = current[0] = base[0];
        maxMp = current[1] = base[1];
        for (int i = 0; i < skills.length; i++) {
            // A skill list longer than 8 is cut to its first 8.
            skills[i] = i < DigitFont.heroSkills[id].length ? DigitFont.heroSkills[id][i] : 100;
        }
        equipment[5] = DigitFont.heroCrystal[id];
    }

    int attack() {
        // Base 10 with +3 a level gives 10 + 3*3 = 19 at level 4.
        return base[2] + (level - 1) * base[7];
    }

    int defense() {
        return base[3] + (level - 1) * base[8];
    }

    int speed() {
        return base[4];
    }

    void useMp(int n) {
        current[1] -= n;
    }

    boolean hasMp(int n) {
        return current[1] >= n;
    }

    void healHp(int n) {
        current[0] = Math.min(maxHp, current[0] + n);
    }

    void healMp(int n) {
        current[1] = Math.min(maxMp, current[1] + n);
    }

    void takeDamage(int n) {
        // HP stops at 0, so isAlive turns false exactly there.
        current[0] = Math.max(0, current[0] - n);
    }

    boolean isAlive() {
        return current[0] > 0;
    }

    /**
     * Adds n exp, then rises at most one level if the total reaches DigitFont.expTable[level];
     * returns true when it did. A level raises max HP and MP and teaches the skill of that level.
     */
    boolean gainExp(int n) {
        exp += n;
        // expTable[level] is the total exp needed to leave that level, and no levels come past the
        // table's end. Exp beyond the mark is kept: at level 1, a mark of 100 and 90 exp, gaining
        // 20 gives level 2 with 110.
        if (level >= DigitFont.expTable.length || exp < DigitFont.expTable[level]) {
            return false;
        }
        level++;
        maxHp += base[5];
        maxMp += base[6];
        byte learned = skillLearnedAt(level);
        if (learned >= 0) {
            // The new skill fills the first slot marked 100.
            skills[skillCount()] = learned;
        }
        return true;
    }

    /**
     * The skill learned on reaching this level, or -1.
     */
    byte skillLearnedAt(int level) {
        for (int i = 0; i < DigitFont.learnLevels[id].length; i++) {
            if (DigitFont.learnLevels[id][i] == level) {
                return DigitFont.learnSkills[id][i];
            }
        }
        return -1;
    }

    byte skillCount() {
        byte n = 0;
        // Counting stops at the first 100, the empty marker.
        while (n < skills.length && skills[n] != 100) {
            n++;
        }
        return n;
    }
}
