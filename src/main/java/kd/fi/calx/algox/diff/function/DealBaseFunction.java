/*
 * Base for group-reduce functions that keeps the input row meta, allocation parameter, cost
 * account entry and result row meta in protected fields for subclasses. getResultRowMeta returns
 * the result meta given to the constructor, so that meta must describe the rows the subclass
 * collects.
 */
package kd.fi.calx.algox.diff.function;

import kd.bos.algo.RowMeta;
import kd.bos.algox.GroupReduceFunction;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

/**
 * 差异分配分组处理函数基类
 */
public abstract class DealBaseFunction extends GroupReduceFunction {
    protected RowMeta rowMeta;
    protected DiffAllocParamter allocParam;
    protected DiffAllocParamterEntry paramEntry;
    protected RowMeta resultRowMeta;

    public DealBaseFunction(RowMeta rowMeta, DiffAllocParamter allocParam, DiffAllocParamterEntry paramEntry, RowMeta resultRowMeta) {
        this.rowMeta = rowMeta;
        this.allocParam = allocParam;
        this.paramEntry = paramEntry;
        this.resultRowMeta = resultRowMeta;
    }

    @Override
    public RowMeta getResultRowMeta() {
        return resultRowMeta;
    }
}
