/*
 * Builds and saves one standard-cost difference adjustment bill for each reduce group of
 * negative-unit-price outbound rows, and emits the new bill id. Each input row becomes one
 * subentry under a single entry, with one rounded adjustment per difference field, and those
 * amounts are also summed into the entry's matching fields. When the total is nonzero and the
 * first row's dimension key is found in stdHeadData, the '@'-split header values fill the head and
 * entry. The bill is then saved and a hash of the row's dimensions is added to the shared keyCols
 * set. Groups with a zero total or no header match save and emit nothing.
 */
package kd.fi.calx.algox.diff.function;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Collector;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.ReduceGroupFunctionWithCollector;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.util.CommonUtils;

public class NegativeUnitPriceCreateOutStdBill extends ReduceGroupFunctionWithCollector {
    private static final Log logger = LogFactory.getLog(NegativeUnitPriceCreateOutStdBill.class);
    /**
     * Result schema is a single Long column holding the id of each saved bill.
     */
    public static RowMeta targetRowMeta = new RowMeta(new Field[]{new Field("stdId", DataType.LongType)});
    /**
     * Each suffix is read from a row as suffix+"_bal", "d"+suffix and "out"+suffix, and written to
     * the subentry as "d"+suffix and to the entry as suffix.
     */
    private static String[] entryDiffField = new String[]{"diff_g", "diff_h", "diff_k", "diff_p", "diff_q", "diff_r",
            "diff_m", "diff_s", "diff_t", "diff_c", "diff_x", "diff_w", "diff_y"};
    String diffAllocDims;
    /**
     * Set owned by the caller; this function adds one hash per saved bill, so it must tolerate
     * being mutated from reduce.
     */
    Set<String> keyCols;
    /**
     * Maps the '@'-joined values of the diffAllocDims columns to an '@'-joined string whose
     * positions are read by index to fill organisation, account, currency and entry ids.
     */
    Map<String, String> stdHeadData;
    Date endDate;
    Long periodId;
    Long billType;
    /**
     * Scale used to round every adjustment before it is summed.
     */
    int precision;

    public NegativeUnitPriceCreateOutStdBill(int precision, Map<String, String> stdHeadData, String diffAllocDims, Set<String> keyCols, Date endDate, Long periodId, Long billType) {
        this.precision = precision;
        this.stdHeadData = stdHeadData;
        this.diffAllocDims = diffAllocDims;
        this.keyCols = keyCols;
        this.endDate = endDate;
        this.periodId = periodId;
        this.billType = billType;
    }

    @Override
    public void reduce(Iterator<Row> iterator, Collector collector) {
        // The bill object and its id are created before it is known whether anything will be
        // saved; when nothing qualifies they are simply dropped.
        DynamicObject stdCostDiffBillObj = BusinessDataServiceHelper.newDynamicObject("cal_stdcostdiffbill");
        long[] ids = DBServiceHelper.genLongIds("t_cal_stdcostdiff", 1);
        DynamicObjectCollection entryEntity = stdCostDiffBillObj.getDynamicObjectCollection("entryentity");
        // 分录本期调整金额=子分录调整金额合计
        DynamicObject entry = entryEntity.addNew();
        entry.set("seq", 1);
        BigDecimal totalDiff = BigDecimal.ZERO;
        Row row = null;
        String userId = RequestContext.get().getUserId();

        while (iterator.hasNext()) {
            BigDecimal subTotalDiff = BigDecimal.ZERO;
            DynamicObjectCollection subEntryEntity = entry.getDynamicObjectCollection("subentryentity");
            DynamicObject subEntry = subEntryEntity.addNew();
            Row nextRow = iterator.next();
            // Only the first row's values are used later for the header lookup, the entry
            // dimensions and the keyCols hash.
            if (row == null) {
                row = nextRow;
            }
            // getZeroValue turns null amounts into zero, so the arithmetic below never sees null.
            BigDecimal balQty = getZeroValue(nextRow, "balqty");
            BigDecimal qty = getZeroValue(nextRow, "qty");
            BigDecimal outQty = getZeroValue(nextRow, "outqty");
            DiffAllocHelper.writeLog(logger,"进入负单价出库方向调差处理,期初数量==>{},本期收入数量==>{},本期发出数量==>{},子要素==>{},物料==>{}",balQty, qty,
                    outQty, nextRow.getLong("costsubelement"), nextRow.getLong("material"));
            for (String field :entryDiffField) {
                BigDecimal balDiff = getZeroValue(nextRow, field + "_bal");
                BigDecimal inDiff = getZeroValue(nextRow, "d" + field);
                BigDecimal outDiff = getZeroValue(nextRow, "out" + field);
                // 本期单位调差
                BigDecimal rate = qty.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ZERO : inDiff.divide(qty, 10, RoundingMode.HALF_UP);
                // The adjustment is balance + inbound − outbound − the inbound unit difference ×
                // ending quantity. For example, with balDiff 10, inDiff 30, outDiff 5, qty 6,
                // balQty 2 and outQty 7, the rate is 5 and the ending quantity is 1, giving 35 − 5
                // = 30. When qty is zero the rate is zero, so the adjustment is balance + inbound
                // − outbound.
                BigDecimal adjustDiff = balDiff.add(inDiff).subtract(outDiff).subtract(rate.multiply(balQty.add(qty).subtract(outQty)));
                // Rounding happens before accumulation, so the subentry, entry and bill totals all
                // equal sums of the rounded values.
                adjustDiff = adjustDiff.setScale(precision, RoundingMode.HALF_UP);
                // These ids are set again on every field iteration, always with the same row
                // values.
                subEntry.set("costelement", nextRow.getLong("costelement"));
                subEntry.set("costsubelement", nextRow.getLong("costsubelement"));
                subEntry.set("costelement_id", nextRow.getLong("costelement"));
                subEntry.set("costsubelement_id", nextRow.getLong("costsubelement"));
                subEntry.set("d" + field, adjustDiff);
                totalDiff = totalDiff.add(adjustDiff);
                subTotalDiff = subTotalDiff.add(adjustDiff);
                // 将子分录调差累加到分录的对应差异字段
                entry.set(field, entry.getBigDecimal(field).add(adjustDiff));
            }
            // Sum of this subentry's rounded adjustments across all difference fields.
            subEntry.set("sub_adjustamt", subTotalDiff);
        }
        // The bill is skipped when the group was empty or when the adjustments cancel to exactly
        // zero.
        if (row != null && totalDiff.abs().compareTo(BigDecimal.ZERO) > 0) {
            StringBuilder key = new StringBuilder();
            for (String field : diffAllocDims.split(",")) {
                key.append(row.getString(field)).append("@");
            }
            // Drops the trailing '@'; for example, dims "calorg,material" with values 1 and 2 give
            // the key "1@2".
            String mapKey = key.substring(0, key.length() - 1);
            String value = stdHeadData.get(mapKey);
            // Without a matching header entry, the group produces no bill and no output row.
            if (value != null) {
                String[] values = value.split("@");
                stdCostDiffBillObj.set("id", ids[0]);
                stdCostDiffBillObj.set("billno", "CBTZ" + ids[0]);
                stdCostDiffBillObj.set("calorg", Long.valueOf(values[0]));
                stdCostDiffBillObj.set("costaccount", Long.valueOf(values[1]));
                stdCostDiffBillObj.set("currency", Long.valueOf(values[2]));
                stdCostDiffBillObj.set("period", periodId);
                // 审核人
                stdCostDiffBillObj.set("auditor", userId);
                stdCostDiffBillObj.set("bookdate", endDate);
                stdCostDiffBillObj.set("bizdate", endDate);
                stdCostDiffBillObj.set("billstatus", "C");
                stdCostDiffBillObj.set("biztype", "B");
                stdCostDiffBillObj.set("createtype", "W");
                stdCostDiffBillObj.set("isupdatecost", Boolean.TRUE);
                stdCostDiffBillObj.set("srcsys", "A");
                stdCostDiffBillObj.set("creator", userId);
                stdCostDiffBillObj.set("createtime", TimeServiceHelper.now());
                stdCostDiffBillObj.set("auditdate", TimeServiceHelper.now());
                stdCostDiffBillObj.set("calstatus", "A");
                stdCostDiffBillObj.set("billtype", billType);
                stdCostDiffBillObj.set("remark", ResManager.loadKDString("当前单据由负单价调整生成。", "DealStdBillCreateFunction_2", "fi-calx-algox", new Object[0]));

                // 存入分录信息
                entry.set("storageorgunit", Long.valueOf(values[3]));
                entry.set("material", Long.valueOf(values[4]));
                entry.set("baseunit", Long.valueOf(values[5]));
                entry.set("ecalstatus", "A");
                // Grand total of every subentry adjustment in the group.
                entry.set("adjustamt", totalDiff);
                entry.set("invtype", Long.valueOf(values[6]));
                entry.set("ownertype", "bos_org");
                entry.set("owner", Long.valueOf(values[8]));
                entry.set("invstatus", Long.valueOf(values[7]));
                entry.set("calrange", Long.valueOf(values[9]));
                entry.set("caldimension", Long.valueOf(values[10]));
                entry.set("accounttype", "D");
                entry.set("queuetype", "1");
                entry.set("signnum", "1");
                entry.set("entrystatus", "C");
                entry.set("warehouse", Long.valueOf(values[12]));
                entry.set("location", Long.valueOf(values[13]));
                entry.set("stocktype", Long.valueOf(values[14]));
                // Copies each allocation dimension the entry defines, with lot as a string and the
                // others as longs; this can overwrite entry fields set above from values.
                for (String field : diffAllocDims.split(",")) {
                    if (entry.containsProperty(field)) {
                        if (field.equals("lot")) {
                            entry.set(field, row.getString(field));
                        } else {
                            entry.set(field, row.getLong(field));
                        }
                    }
                }
                // keyCols is updated only after the save call returns, so it only receives keys of
                // bills whose save did not throw.
                SaveServiceHelper.save(new DynamicObject[]{stdCostDiffBillObj});
                keyCols.add(getValuesKeyCol(row));

                // Emits the saved bill's id as a one-column row matching targetRowMeta.
                RowX colRow = new RowX(1);
                colRow.set(0, ids[0]);
                collector.collect(colRow.values());
            }
        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        return targetRowMeta;
    }

    private BigDecimal getZeroValue(Row row, String field) {
        if (row.getBigDecimal(field) == null) {
            return BigDecimal.ZERO;
        } else {
            return row.getBigDecimal(field);
        }
    }

    /**
     * Sorts the allocation dimensions, keeps only those in the fixed default set, and concatenates
     * their row values with no separator. It returns the SHA-256 Base64 string of the result, so
     * the key does not depend on the order of diffAllocDims.
     */
    private String getValuesKeyCol(Row row) {
        HashSet<String> calSysDefaultDims = Sets.newHashSet("configuredcode", "assist", "tracknumber", "project", "lot", "costaccount", "material", "calorg");
        StringBuilder costDomainStr = new StringBuilder();
        String[] dims = diffAllocDims.split(",");
        List<String> dimsKeys = Arrays.asList(dims);
        Collections.sort(dimsKeys);
        for (String field : dimsKeys) {
            if (!calSysDefaultDims.contains(field)) {
                continue;
            }
            costDomainStr.append(row.get(field));
        }
        return CommonUtils.getSHA256Base64Str(costDomainStr.toString());
    }
}
