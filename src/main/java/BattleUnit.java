/**
 * A battle entity whose value and speed are both read from its UnitStats object.
 */
public class BattleUnit extends BaseEntity {

    UnitStats stats;

    int getValue() {
        return stats.value;
    }

    int speed() {
        return stats.speed;
    }
}
