/**
 * A crystal worn in equipment slot 5; using its skills raises its proficiency.
 */
public class Gear {

    short proficiency;

    void use() {
        // A short counts to 32767, then wraps negative.
        proficiency++;
    }
}
