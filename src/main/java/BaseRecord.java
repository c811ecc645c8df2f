/**
 * Holds a name with a short value and a byte type code; it has no behaviour.
 */
public class BaseRecord {

    String name;
    short value;
    byte type;

}
