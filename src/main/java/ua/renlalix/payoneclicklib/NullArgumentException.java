/*
 * IllegalArgumentException subtype; tests expect messages such as phone_is_null, naming the
 * argument.
 */
package ua.renlalix.payoneclicklib;

public class NullArgumentException extends IllegalArgumentException {

    public NullArgumentException(String message) {
        super(message);
    }
}
