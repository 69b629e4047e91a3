/*
 * Billing stand-in: takes the place of the card and installment payment processor that the app's
 * server (StubServer, place_order) asks whether an order's payment went through. It answers unpaid
 * unless a test's own call sets it paid.
 */
package stubserver;

public final class Billing
{
    private static volatile boolean paid;

    /** Only tests call this: later card and installment payments answer paid (true) or unpaid. */
    public static void setPaid(boolean value) { paid = value; }

    /** Whether the payment of this order went through. */
    static boolean paid(String orderId, double total, int installments) { return paid; }
}
