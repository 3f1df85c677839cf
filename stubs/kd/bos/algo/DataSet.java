// Stand-in for the kd.bos platform: a data set held in memory.
package kd.bos.algo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final RowMeta rowMeta;
    private final List<Object[]> rows;

    public DataSet(RowMeta rowMeta, List<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.stream().map(values -> new Row(rowMeta, values)).iterator();
    }

    public void print(boolean printMeta) {
        if (printMeta) {
            System.out.println(String.join("\t", rowMeta.getFieldNames()));
        }
        for (Object[] values : rows) {
            System.out.println(Arrays.stream(values).map(String::valueOf).collect(Collectors.joining("\t")));
        }
    }

    /**
     * Closing does nothing in this stub, unlike the platform's DataSet, which frees its resources
     * on close.
     */
    @Override
    public void close() {
    }
}
