// Stand-in for the kd.bos platform: a row read by field name.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final RowMeta rowMeta;
    private final Object[] values;

    public Row(RowMeta rowMeta, Object[] values) {
        this.rowMeta = rowMeta;
        this.values = values;
    }

    public Object get(String field) {
        return values[rowMeta.getFieldIndex(field)];
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }
}
