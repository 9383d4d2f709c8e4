/*
 * Compares two possibly null values; the result follows a's equals, so it is only as symmetric as
 * that method.
 */
package fine.radio.dancehall;

/**
 * Null-safe object helpers.
 */
public final class ObjectUtils {

    private ObjectUtils() { }

    /**
     * True when both are null or a equals b.
     */
    public static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    } // equal

} // ObjectUtils
