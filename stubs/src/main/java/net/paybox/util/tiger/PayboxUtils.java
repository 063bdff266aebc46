/*
 * Stand-in for Paybox's utility library, written for this project from its callers.
 */
package net.paybox.util.tiger;

public class PayboxUtils {

    /**
     * @return true when the string holds more than white space
     */
    public static boolean exists(final String s) {
        return s != null && s.trim().length() > 0;
    }
}
