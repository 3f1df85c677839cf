// Stand-in for the kd.bos platform: a group-reduce function over the rows of one group.
package kd.bos.algo;

import java.util.Iterator;

public abstract class ReduceGroupFunctionWithCollector {
    public abstract void reduce(Iterator<Row> iterator, Collector collector);

    public abstract RowMeta getResultRowMeta();
}
