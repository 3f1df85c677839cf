/*
 * Serializable holder for the batch label, the period id and the comma-separated allocation
 * dimensions that LinearEquationsDataFactory turns into column names by prefixing each with "f".
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;

/**
 * 差异分配参数
 */
public class DiffAllocParamter implements Serializable {
    private String batchInfo;
    /**
     * Bound as the second query parameter, against fperiod.
     */
    private Long periodId;
    // 差异分配维度，逗号分隔，如 costaccount,material,lot
    private String diffAllocDims;

    public String getBatchInfo() {
        return batchInfo;
    }

    public void setBatchInfo(String batchInfo) {
        this.batchInfo = batchInfo;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public String getDiffAllocDims() {
        return diffAllocDims;
    }

    public void setDiffAllocDims(String diffAllocDims) {
        this.diffAllocDims = diffAllocDims;
    }
}
