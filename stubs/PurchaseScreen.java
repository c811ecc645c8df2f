/**
 * Stand-in for the SMS billing service that the battle's purchase sends through. No message is
 * sent: it answers unpaid, unless a test's own call has set paid.
 */
public class PurchaseScreen {

    static boolean paid;

    /**
     * Would send code to number times times; true when the purchase went through.
     */
    static boolean sendLoop(String number, String code, byte times) {
        return paid;
    }
}
