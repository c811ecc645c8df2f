/**
 * The party's items: ids with their amounts, real ids first, -1 in the empty slots.
 */
public class Inventory {

    byte[] itemIds = new byte[16];
    byte[] amounts = new byte[16];
    byte count;

    Inventory() {
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = -1;
        }
    }

    void add(byte id) {
        int i = 0;
        // Only the first count slots hold real ids; count marks where the empty slots start.
        while (i < count && itemIds[i] != id) {
            i++;
        }
        // A new id takes the first empty slot. Amounts are bytes, so each counts to 127.
        if (i == count) {
            itemIds[count++] = id;
        }
        amounts[i]++;
    }

    /**
     * Takes one away; the last one leaves the list and the later ids close up.
     */
    void remove(byte id) {
        int i = 0;
        while (i < count && itemIds[i] != id) {
            i++;
        }
        // An id not held is ignored. Otherwise the amount drops first, and only a slot that
        // reaches 0 is removed.
        if (i == count || --amounts[i] > 0) {
            return;
        }
        count--;
        for (; i < count; i++) {
            itemIds[i] = itemIds[i + 1];
            amounts[i] = amounts[i + 1];
        }
        // This keeps -1 in the slot freed after the last real id.
        itemIds[count] = -1;
        amounts[count] = 0;
    }
}
