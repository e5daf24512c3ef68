// Stand-in for the Kingdee Cosmic platform: a query condition, evaluated against stored objects.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Values;

/**
 * {@code field op value}; {@link #and}/{@link #or} append to this filter and combine left to right. Operators: =, !=,
 * in (a collection, an array or a single value), <, <=, >=, like (% and _). A reference field compares by its id.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Link> links = new ArrayList<>();

    private record Link(boolean and, QFilter filter) {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) links.add(new Link(true, filter));
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) links.add(new Link(false, filter));
        return this;
    }

    /** Stand-in: whether an object (as stored: references as ids) meets this filter. */
    public boolean test(DynamicObject o) {
        boolean result = matches(o.get(property));
        for (Link link : links) {
            boolean next = link.filter().test(o);
            result = link.and() ? result && next : result || next;
        }
        return result;
    }

    private boolean matches(Object actual) {
        switch (cp) {
            case "=":
                return Values.same(actual, value);
            case "!=":
                return !Values.same(actual, value);
            case "in":
                return options().stream().anyMatch(c -> Values.same(actual, c));
            case "like":
                return Values.like(actual, value);
            case "<":
            case "<=":
            case ">=":
                Integer c = Values.compare(actual, value);
                return c != null && ordered(c);
            default:
                throw new IllegalArgumentException("Unsupported QFilter operator: " + cp);
        }
    }

    private boolean ordered(int c) {
        switch (cp) {
            case "<": return c < 0;
            case "<=": return c <= 0;
            default: return c >= 0;
        }
    }

    private Collection<?> options() {
        if (value instanceof Collection<?> c) return c;
        if (value instanceof Object[] a) return Arrays.asList(a);
        return Collections.singletonList(value);
    }
}
