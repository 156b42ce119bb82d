/**
 * Stand-in for the phone operator's in-app billing service (purchase of a product code).
 * It never takes payment: purchase() answers "not paid" (-1, shown as "Purchase failed").
 * Only a test's own code may set testAnswer to PAID; the game never writes it.
 */
final class Billing {

    static final int PAID = 1;

    static int testAnswer = -1;

    static boolean isSupported() {
        return true;
    }

    static int purchase(String code) {
        return testAnswer;
    }

    static void reset() {
    }
}
