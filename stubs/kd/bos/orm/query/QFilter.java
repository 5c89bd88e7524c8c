package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's QFilter: conditions on property paths that must all hold, with the
 * operators "=" and "in".
 */
public class QFilter {
    private final List<String> properties = new ArrayList<>();
    private final List<String> operators = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        properties.add(property);
        operators.add(cp);
        values.add(value);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public List<String> getProperties() {
        return properties;
    }

    /**
     * @param reader gives the value of a property path on the row being tested
     */
    public boolean test(Function<String, Object> reader) {
        for (int i = 0; i < properties.size(); i++) {
            String actual = dbValue(reader.apply(properties.get(i)));
            Object value = values.get(i);
            boolean holds;
            if ("=".equals(operators.get(i))) {
                holds = actual != null && actual.equals(dbValue(value));
            } else if ("in".equals(operators.get(i))) {
                holds = actual != null && ((Collection<?>) value).stream().anyMatch(v -> actual.equals(dbValue(v)));
            } else {
                throw new UnsupportedOperationException(operators.get(i));
            }
            if (!holds) {
                return false;
            }
        }
        return true;
    }

    /**
     * A value as the database holds it: a referenced row as its id, a Boolean as the flag "1" or
     * "0", a number by its value whatever its type.
     */
    private static String dbValue(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).get("id");
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value == null) {
            return null;
        }
        try {
            return new BigDecimal(value.toString()).stripTrailingZeros().toPlainString();
        } catch (NumberFormatException ex) {
            return value.toString();
        }
    }
}
