/*
 * Serializable holder for the cost account id, which LinearEquationsDataFactory binds first in its
 * queries, against fcostaccount.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;

/**
 * 差异分配参数分录（成本账簿）
 */
public class DiffAllocParamterEntry implements Serializable {
    private Long costAccountId;

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }
}
