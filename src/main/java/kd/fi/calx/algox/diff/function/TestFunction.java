/*
 * Group reduce function that converts each group of RowX rows into a DataSet with the supplied
 * meta, prints a marker, and prints the rows when there are any. It emits nothing to the
 * collector.
 */
package kd.fi.calx.algox.diff.function;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

public class TestFunction extends GroupReduceFunction {
	private static final long serialVersionUID = 1L;
	private RowMeta resultRowMeta;

	public TestFunction(RowMeta rowMeta) {
		resultRowMeta = rowMeta;
	}

	public void reduce(Iterable<RowX> iterable, Collector collector) {
		DataSet dataSet = createDataSet(iterable, resultRowMeta);
		System.out.print("+++++++++++++++++++++dfasfsadfsa");
		if (!dataSet.isEmpty()) {
			dataSet.print(true);
		}
	}

	/**
	 * Wraps the rows in RowXIterator so Algo can build a DataSet from plain Object[] values.
	 */
	protected final DataSet createDataSet(Iterable<RowX> iterable, RowMeta rowMeta) {
		Algo algo = Algo.create("kd.fi.calx.algox.diff.function.DiffAllocBaseFunction");
		return algo.createDataSet(new RowXIterator(iterable.iterator()), rowMeta);
	}

	public RowMeta getResultRowMeta() {
		return resultRowMeta;
	}

	/**
	 * Adapts a RowX iterator into an Object[] iterator by returning each row's values(); it is
	 * Serializable so it can be carried with the dataset.
	 */
	private static class RowXIterator implements Iterator<Object[]>, Serializable {
		private static final long serialVersionUID = -1972218512429234177L;
		private Iterator<RowX> iterator;

		RowXIterator(Iterator<RowX> iterator) {
			this.iterator = iterator;
		}

		public boolean hasNext() {
			return iterator.hasNext();
		}

		public Object[] next() {
			return iterator.next().values();
		}
	}
}
