/**
 * Stand-in for the publisher's server that checks an unlock code typed on the code pad.
 * It refuses every code.
 */
final class CodeServer {

    static boolean check(int code) {
        return false;
    }
}
