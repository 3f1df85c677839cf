/*
 * Reads period quantities and differences for one cost account and period from the cost record,
 * cost record detail and balance tables, sums them into maps keyed by dimension strings, and
 * solves linear systems for the rates. The constructor turns the allocation dimensions into column
 * names, and getQtyKey joins those columns of a row into the key that every summing method uses.
 * Most queries bind the cost account and period first and any entry ids after them; the New
 * quantity methods instead bind the cached cost record head ids and a direction. resolve solves in
 * doubles and resolveNew in exact BigReal arithmetic, both rounding to ten decimals.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.math3.linear.Array2DRowFieldMatrix;
import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.ArrayFieldVector;
import org.apache.commons.math3.linear.ArrayRealVector;
import org.apache.commons.math3.linear.FieldLUDecomposition;
import org.apache.commons.math3.linear.FieldVector;
import org.apache.commons.math3.linear.LUDecomposition;
import org.apache.commons.math3.linear.RealVector;
import org.apache.commons.math3.util.BigReal;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 线性方程数据构造工厂：按成本账簿和期间从核算成本记录和余额表取数，并求解方程组。
 * 数量key为差异分配维度值以@拼接，维度值为数量key@成本要素@成本子要素，差异key为差异类型@维度值。
 */
public class LinearEquationsDataFactory implements Serializable {
    /**
     * Lower-case letters name the fdiff_ columns; sumDiff upper-cases them for the map keys.
     */
    private static final String[] DIFF_TYPES = {"g", "h", "k", "m", "p", "q", "r", "s", "t", "c", "x", "w", "y"};
    // 本期成本记录分录
    private static final String PERIOD_ENTRY = " from t_cal_costrecordentry e join t_cal_costrecord h on h.fid = e.fid";
    /**
     * Its two placeholders match the first two values from getParams.
     */
    private static final String PERIOD_WHERE = " where h.fcostaccount = ? and h.fperiod = ?";
    private static final String DETAIL_JOIN = " join t_cal_costrecorddetail d on d.fentryid = e.fentryid";

    private final DiffAllocParamter param;
    private final DiffAllocParamterEntry paramEntry;
    // 差异分配维度对应的字段
    private final String[] dimFields;
    // 分开查询时共用的单据头id
    private List<Object> headIds;

    public LinearEquationsDataFactory(DiffAllocParamter param, DiffAllocParamterEntry paramEntry) {
        this.param = param;
        this.paramEntry = paramEntry;
        // Prefixing "f" and inserting "f" after each comma maps "material,lot" to
        // "fmaterial,flot"; diffAllocDims must be set before construction or replace throws
        // NullPointerException.
        dimFields = ("f" + param.getDiffAllocDims().replace(",", ",f")).split(",");
    }

    /**
     * 本期发出数量，跨期分录同样计入本期发出
     */
    public Map<String, BigDecimal> getCurrOutputQtyByBill(Set<Long> entryIds) {
        // Sums fqty per quantity key over the period's outgoing ('O') entries, binding only cost
        // account and period.
        return sumQty("select e.*" + PERIOD_ENTRY + PERIOD_WHERE + " and e.fdirection = 'O'", getParams(Collections.emptyList()));
    }

    public Map<String, BigDecimal> getCurrOutputQtyByBillNew() {
        // Same kind of outgoing totals, but the entries are found through the cached head ids.
        return sumQtyByHead("O");
    }

    public Map<String, BigDecimal> getInputQtyByBill() {
        // Sums fqty per quantity key over the period's incoming ('I') entries.
        return sumQty("select e.*" + PERIOD_ENTRY + PERIOD_WHERE + " and e.fdirection = 'I'", getParams(Collections.emptyList()));
    }

    public Map<String, BigDecimal> getInputQtyByBillNew() {
        return sumQtyByHead("I");
    }

    /**
     * 跨期分录的固定发出数量
     */
    public Map<String, BigDecimal> getPeriodFixedOutputQty(Set<Long> entryIds) {
        // One "?" per id follows the cost account and period placeholders, and getParams appends
        // the ids in the same order, so each id binds to its own mark.
        return sumQty("select e.*" + PERIOD_ENTRY + PERIOD_WHERE + " and e.fentryid in (" + getMarks(entryIds) + ")", getParams(entryIds));
    }

    /**
     * 维度间互转数量：本期由非跨期发出分录转入的收入。
     * key：IN#收入维度 -> {发出维度：数量}，OUT#发出维度 -> {收入维度：数量}
     */
    public Map<String, Map<String, BigDecimal>> getCalcDmTransInQty(Set<Long> entryIds) {
        // Each dimension column of the source entry is aliased with a "src" prefix, for example ",
        // o.fmaterial srcfmaterial", so getQtyKey(row, "src") can read the sending side.
        StringBuilder srcFields = new StringBuilder();
        for (String field : dimFields) {
            srcFields.append(", o.").append(field).append(" src").append(field);
        }
        Map<String, Map<String, BigDecimal>> transQtyMap = new HashMap<>(16);
        // Each incoming entry is joined to the outgoing entry named by its fsrcentryid; outgoing
        // entries listed in entryIds are left out.
        try (DataSet dataSet = query("select e.*" + srcFields + PERIOD_ENTRY + " join t_cal_costrecordentry o on o.fentryid = e.fsrcentryid"
                + PERIOD_WHERE + " and e.fdirection = 'I' and o.fdirection = 'O' and o.fentryid not in (" + getMarks(entryIds) + ")", getParams(entryIds))) {
            for (Row row : dataSet) {
                String inKey = getQtyKey(row, "");
                String outKey = getQtyKey(row, "src");
                // Every row is stored twice so either side can be looked up; with material only, 4
                // units received by 102 from 101 give IN#102 -> {101: 4} and OUT#101 -> {102: 4},
                // and repeated pairs are added together.
                transQtyMap.computeIfAbsent("IN#" + inKey, key -> new HashMap<>(16)).merge(outKey, row.getBigDecimal("fqty"), BigDecimal::add);
                transQtyMap.computeIfAbsent("OUT#" + outKey, key -> new HashMap<>(16)).merge(inKey, row.getBigDecimal("fqty"), BigDecimal::add);
            }
        }
        return transQtyMap;
    }

    /**
     * 跨期转出差异
     */
    public Map<String, BigDecimal> getCrossMonthOutDiffData(Set<Long> entryIds) {
        // The detail join yields one row per detail line, so an entry with several detail lines
        // adds each line's differences.
        return sumDiff("select e.*, d.*" + PERIOD_ENTRY + DETAIL_JOIN + PERIOD_WHERE + " and e.fentryid in (" + getMarks(entryIds) + ")", getParams(entryIds));
    }

    /**
     * 本期收入差异
     */
    public Map<String, BigDecimal> getPeriodInDiffDataByBill() {
        // Sums every diff type over the detail lines of the period's incoming entries.
        return sumDiff("select e.*, d.*" + PERIOD_ENTRY + DETAIL_JOIN + PERIOD_WHERE + " and e.fdirection = 'I'", getParams(Collections.emptyList()));
    }

    /**
     * 期初差异
     */
    public Map<String, BigDecimal> getPeriodBeginDiffData() {
        // Balance rows carry their own fdiff_ and cost element columns, so sumDiff reads them
        // directly.
        return sumDiff("select * from t_cal_balance where fcostaccount = ? and fperiod = ?", getParams(Collections.emptyList()));
    }

    /**
     * 余额表的维度值，按成本要素@成本子要素划分方程组
     */
    public Map<String, List<String>> getBalanceDmData() {
        // Ordering by the same columns keeps the output stable, and the LinkedHashMap keeps cost
        // element groups in first-seen order.
        String fields = "fcostelement, fcostsubelement, " + String.join(", ", dimFields);
        Map<String, List<String>> balanceDmMap = new LinkedHashMap<>(16);
        try (DataSet dataSet = query("select distinct " + fields + " from t_cal_balance where fcostaccount = ? and fperiod = ? order by " + fields,
                getParams(Collections.emptyList()))) {
            for (Row row : dataSet) {
                // Cost element 1, sub-element 11 and material 101 give group "1@11" and value
                // "101@1@11".
                String elementKey = row.getString("fcostelement") + "@" + row.getString("fcostsubelement");
                balanceDmMap.computeIfAbsent(elementKey, key -> new ArrayList<>()).add(getQtyKey(row, "") + "@" + elementKey);
            }
        }
        return balanceDmMap;
    }

    /**
     * 双精度LU分解求解
     */
    public BigDecimal[] resolve(BigDecimal[][] variableMatrix, BigDecimal[] constantMatrix) {
        // Each BigDecimal is converted to double before the LU decomposition, losing digits beyond
        // double precision.
        double[][] matrix = new double[variableMatrix.length][];
        for (int i = 0; i < matrix.length; i++) {
            matrix[i] = Arrays.stream(variableMatrix[i]).mapToDouble(BigDecimal::doubleValue).toArray();
        }
        // A singular matrix makes the commons-math solver throw SingularMatrixException instead of
        // returning rates.
        RealVector result = new LUDecomposition(new Array2DRowRealMatrix(matrix)).getSolver()
                .solve(new ArrayRealVector(Arrays.stream(constantMatrix).mapToDouble(BigDecimal::doubleValue).toArray()));
        BigDecimal[] rates = new BigDecimal[result.getDimension()];
        for (int i = 0; i < rates.length; i++) {
            // valueOf goes through the double's decimal string and is then rounded HALF_UP to ten
            // places, so 5.999999999999999 becomes 6.0000000000.
            rates[i] = BigDecimal.valueOf(result.getEntry(i)).setScale(10, RoundingMode.HALF_UP);
        }
        return rates;
    }

    /**
     * BigDecimal精确LU分解求解
     */
    public BigDecimal[] resolveNew(BigDecimal[][] variableMatrix, BigDecimal[] constantMatrix) {
        BigReal[][] matrix = new BigReal[variableMatrix.length][];
        BigReal[] constants = new BigReal[constantMatrix.length];
        for (int i = 0; i < matrix.length; i++) {
            // Constants are filled in the same loop over matrix rows, so constantMatrix needs at
            // least as many entries as there are rows.
            matrix[i] = Arrays.stream(variableMatrix[i]).map(this::toBigReal).toArray(BigReal[]::new);
            constants[i] = toBigReal(constantMatrix[i]);
        }
        // Exact field arithmetic avoids the double conversion of resolve; a singular matrix throws
        // here too.
        FieldVector<BigReal> result = new FieldLUDecomposition<>(new Array2DRowFieldMatrix<>(matrix)).getSolver()
                .solve(new ArrayFieldVector<>(constants));
        BigDecimal[] rates = new BigDecimal[result.getDimension()];
        for (int i = 0; i < rates.length; i++) {
            // Same ten-place HALF_UP rounding as resolve, so both methods give comparable results.
            rates[i] = result.getEntry(i).bigDecimalValue().setScale(10, RoundingMode.HALF_UP);
        }
        return rates;
    }

    public void close() {
        // The next sumQtyByHead call queries the head ids again.
        headIds = null;
    }

    // 去掉尾零，使零值与BigReal的零相等，LU分解才能识别零主元
    private BigReal toBigReal(BigDecimal value) {
        return new BigReal(value.stripTrailingZeros());
    }

    /**
     * 先查单据头，再按单据头id查分录
     */
    private Map<String, BigDecimal> sumQtyByHead(String direction) {
        // The first call loads the head ids of the cost account and period and caches them; later
        // calls, for either direction, reuse them.
        List<Object> ids = headIds;
        if (ids == null) {
            ids = new ArrayList<>();
            try (DataSet dataSet = query("select fid from t_cal_costrecord where fcostaccount = ? and fperiod = ?", getParams(Collections.emptyList()))) {
                for (Row row : dataSet) {
                    ids.add(row.getLong("fid"));
                }
            }
            headIds = ids;
        }
        // Copying leaves the cached list unchanged; the direction goes last to match the final
        // placeholder after the in-list.
        List<Object> params = new ArrayList<>(ids);
        params.add(direction);
        return sumQty("select e.* from t_cal_costrecordentry e where e.fid in (" + getMarks(ids) + ") and e.fdirection = ?", params.toArray());
    }

    private Map<String, BigDecimal> sumQty(String sql, Object[] params) {
        Map<String, BigDecimal> qtyMap = new HashMap<>(16);
        try (DataSet dataSet = query(sql, params)) {
            for (Row row : dataSet) {
                // Equal keys are summed; a null fqty makes HashMap.merge throw
                // NullPointerException.
                qtyMap.merge(getQtyKey(row, ""), row.getBigDecimal("fqty"), BigDecimal::add);
            }
        }
        return qtyMap;
    }

    private Map<String, BigDecimal> sumDiff(String sql, Object[] params) {
        Map<String, BigDecimal> diffMap = new HashMap<>(16);
        try (DataSet dataSet = query(sql, params)) {
            for (Row row : dataSet) {
                // The value is quantity key @ cost element @ cost sub-element, for example
                // "101@1@11", so type g is keyed "G@101@1@11".
                String value = getQtyKey(row, "") + "@" + row.getString("fcostelement") + "@" + row.getString("fcostsubelement");
                for (String diffType : DIFF_TYPES) {
                    // Every type gets a key even when its amount is zero; a null column value
                    // makes merge throw NullPointerException.
                    diffMap.merge(diffType.toUpperCase() + "@" + value, row.getBigDecimal("fdiff_" + diffType), BigDecimal::add);
                }
            }
        }
        return diffMap;
    }

    private String getQtyKey(Row row, String prefix) {
        StringBuilder qtyKey = new StringBuilder();
        for (String field : dimFields) {
            qtyKey.append(row.getString(prefix + field)).append("@");
        }
        // The trailing "@" is dropped, so material 101 and lot 5 give "101@5"; dimFields always
        // has at least one entry, so the builder is never empty here.
        return qtyKey.substring(0, qtyKey.length() - 1);
    }

    private Object[] getParams(Collection<?> ids) {
        // Cost account and period come first to fill PERIOD_WHERE or the balance filter, then the
        // ids in iteration order for the in-list.
        List<Object> params = new ArrayList<>(Arrays.asList(paramEntry.getCostAccountId(), param.getPeriodId()));
        params.addAll(ids);
        return params.toArray();
    }

    private String getMarks(Collection<?> ids) {
        // Three ids give "?, ?, ?".
        return String.join(", ", Collections.nCopies(ids.size(), "?"));
    }

    private DataSet query(String sql, Object[] params) {
        // Each call opens a new DataSet on the cal route; callers close it through
        // try-with-resources.
        return DB.queryDataSet("LinearEquationsDataFactory", new DBRoute("cal"), sql, params);
    }
}
