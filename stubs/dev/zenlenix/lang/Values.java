// Stand-in for ZenleNix's value helpers: display text and numbers.
package dev.zenlenix.lang;

import java.util.List;
import java.util.stream.Collectors;

public final class Values {
    private Values() {
    }

    /** Display text: whole numbers without ".0", a list as its items joined with ", ", null as none. */
    public static String str(Object value) {
        if (value == null) return "none";
        if (value instanceof Number n) {
            double d = n.doubleValue();
            return d == Math.rint(d) && !Double.isInfinite(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        if (value instanceof List<?> list) return list.stream().map(Values::str).collect(Collectors.joining(", "));
        return String.valueOf(value);
    }

    /** As str, but null stays null. */
    public static String text(Object value) {
        return value == null ? null : str(value);
    }

    /** A number, or numeric text, else 0. */
    public static double toNumber(Object value) {
        if (value instanceof Number n) return n.doubleValue();
        try {
            return value == null ? 0 : Double.parseDouble(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
