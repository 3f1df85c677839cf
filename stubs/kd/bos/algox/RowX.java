// Stand-in for the kd.bos platform: a row read by field index.
package kd.bos.algox;

import java.math.BigDecimal;
import java.util.Date;

public class RowX {
    private final Object[] values;

    public RowX(int size) {
        values = new Object[size];
    }

    public void set(int index, Object value) {
        values[index] = value;
    }

    public Object[] values() {
        return values;
    }

    public Long getLong(int index) {
        return (Long) values[index];
    }

    public Date getDate(int index) {
        return (Date) values[index];
    }

    public BigDecimal getBigDecimal(int index) {
        return (BigDecimal) values[index];
    }

    public String getString(int index) {
        return (String) values[index];
    }
}
