// Stand-in for the Kingdee Cosmic platform: value conversions and comparisons shared by the data side.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private Values() {
    }

    /** A referenced object stands for its id; anything else for itself. */
    public static Object id(Object v) {
        return v instanceof DynamicObject d ? d.get("id") : v;
    }

    public static boolean blank(Object v) {
        return v == null || v.toString().trim().isEmpty();
    }

    public static long toLong(Object v) {
        v = id(v);
        if (v instanceof Number n) return n.longValue();
        if (v instanceof Boolean b) return b ? 1 : 0;
        if (v instanceof Date d) return d.getTime();
        if (blank(v)) return 0;
        return new BigDecimal(v.toString().trim()).longValue();
    }

    /** The number a value stands for, or null when it is not numeric. */
    public static BigDecimal toDecimal(Object v) {
        v = id(v);
        if (v instanceof BigDecimal b) return b;
        if (v instanceof Number n) return new BigDecimal(n.toString());
        if (blank(v) || v instanceof Boolean || v instanceof Date) return null;
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public static boolean toBool(Object v) {
        if (v instanceof Boolean b) return b;
        if (v instanceof Number n) return n.doubleValue() != 0;
        if (blank(v)) return false;
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    /** A date as a Timestamp (as the platform's date fields give); blank is null; unreadable text throws. */
    public static Timestamp toDate(Object v) {
        if (v instanceof Timestamp t) return t;
        if (v instanceof Date d) return new Timestamp(d.getTime());
        if (v instanceof Number n) return new Timestamp(n.longValue());
        if (blank(v)) return null;
        String s = v.toString().trim();
        for (String pattern : DATE_PATTERNS) {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(s, pos);
            if (d != null && pos.getIndex() == s.length()) return new Timestamp(d.getTime());
        }
        throw new IllegalArgumentException("Not a date: " + s);
    }

    public static String toText(Object v) {
        v = id(v);
        if (v == null) return null;
        if (v instanceof Date d) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return v.toString();
    }

    /** Equality as a query sees it: a reference by its id, numbers and numeric text alike, dates by time; null matches null or blank. */
    public static boolean same(Object a, Object b) {
        a = id(a);
        b = id(b);
        if (a == null || b == null) return blank(a) && blank(b);
        if (a instanceof Date || b instanceof Date) {
            Long x = time(a), y = time(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Boolean || b instanceof Boolean) return toBool(a) == toBool(b);
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a), y = toDecimal(b);
            if (x != null && y != null) return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    /** Order of two values (numbers, dates, else text), or null when either is null or they can't be ordered. */
    public static Integer compare(Object a, Object b) {
        a = id(a);
        b = id(b);
        if (a == null || b == null) return null;
        if (a instanceof Date || b instanceof Date) {
            Long x = time(a), y = time(b);
            return x == null || y == null ? null : x.compareTo(y);
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toDecimal(a), y = toDecimal(b);
            if (x != null && y != null) return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    /** SQL like: % any run, _ one character. */
    public static boolean like(Object v, Object pattern) {
        v = id(v);
        if (v == null || pattern == null) return false;
        StringBuilder re = new StringBuilder();
        for (String part : pattern.toString().split("(?<=[%_])|(?=[%_])")) {
            re.append("%".equals(part) ? ".*" : "_".equals(part) ? "." : Pattern.quote(part));
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(v.toString()).matches();
    }

    private static Long time(Object v) {
        try {
            Date d = toDate(v);
            return d == null ? null : d.getTime();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
