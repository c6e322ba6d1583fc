package valvadex.util;

/** Stand-in for the monitoring agent that weaves the tracing templates, which can not be had here. */
public class CastUtil {

    /** The value as a long: a number, or text holding one; anything else is 0. */
    public static long clong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        try {
            return value == null ? 0L : Long.parseLong(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
