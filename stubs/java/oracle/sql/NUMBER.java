package oracle.sql;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Stand-in for the database driver's NUMBER value: a decimal number, equal to another NUMBER of
 * the same value whatever its scale. Its bytes are its decimal digits.
 */
public class NUMBER extends Datum {
    private final BigDecimal value;

    public NUMBER() {
        this(BigDecimal.ZERO);
    }

    public NUMBER(int value) {
        this(BigDecimal.valueOf(value));
    }

    public NUMBER(BigDecimal value) {
        super(plain(value).getBytes(StandardCharsets.US_ASCII));
        this.value = value;
    }

    private static String plain(BigDecimal value) {
        return value.signum() == 0 ? "0" : value.stripTrailingZeros().toPlainString();
    }

    public static NUMBER zero() {
        return new NUMBER();
    }

    public long longValue() throws SQLException {
        return value.longValue();
    }

    /** The value as the JDBC driver binds it. */
    public Object toJdbc() {
        return value;
    }

    public boolean equals(Object other) {
        return other instanceof NUMBER && value.compareTo(((NUMBER) other).value) == 0;
    }

    public int hashCode() {
        return plain(value).hashCode();
    }

    public String toString() {
        return plain(value);
    }
}
