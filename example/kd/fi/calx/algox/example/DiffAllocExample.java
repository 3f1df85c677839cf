/*
 * Builds the cal database from the schema and example data scripts, then runs four jobs in order
 * and prints what each produces. Job 1 solves difference rates for cost account 1, period 202612
 * and material as the only dimension, then prints every rate it can match to a balance-table
 * dimension value. Job 2 reduces a two-row group into a negative-unit-price bill, prints its head,
 * entries and sub-entries, and shows that a material without head data adds no bill id. Job 3
 * needs the first bill id from job 2 and rewrites that bill's first entry from a tail row; job 4
 * prints a small group.
 */
package kd.fi.calx.algox.example;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;
import kd.fi.calx.algox.diff.DiffRateCalcService;
import kd.fi.calx.algox.diff.LinearEquationsDataFactory;
import kd.fi.calx.algox.diff.function.NegativeUnitPriceCreateOutStdBill;
import kd.fi.calx.algox.diff.function.TestFunction;
import kd.fi.calx.algox.diff.function.UpdateTotalTailDiffFunction;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 示例：做宿主的那部分工作——建表、装入示例数据，再依次运行四个作业并打印结果。
 */
public class DiffAllocExample {
    /**
     * The same "cal" route name is used by LinearEquationsDataFactory and CalDbParamServiceHelper,
     * so the example writes to the database those classes query.
     */
    private static final DBRoute ROUTE = new DBRoute("cal");

    public static void main(String[] args) {
        // One empty parameter array makes each script run once; the schema goes first because the
        // data script fills its tables.
        DB.executeBatch(ROUTE, "runscript from 'classpath:/schema.sql'", Collections.singletonList(new Object[0]));
        DB.executeBatch(ROUTE, "runscript from 'example/data.sql'", Collections.singletonList(new Object[0]));

        System.out.println("== Job 1, difference rates: diff type, material@costelement@costsubelement, rate");
        DiffAllocParamter param = new DiffAllocParamter();
        param.setBatchInfo("example");
        // Period 202612 and cost account 1 become the two bound parameters of the factory's
        // queries, so only rows with those fperiod and fcostaccount values count.
        param.setPeriodId(202612L);
        // A single dimension "material" becomes the column list {"fmaterial"}, so quantity keys
        // are plain material values such as "101".
        param.setDiffAllocDims("material");
        DiffAllocParamterEntry paramEntry = new DiffAllocParamterEntry();
        paramEntry.setCostAccountId(1L);
        // The set holds entry 16, which the rate test's worked data treats as 102's cross-month
        // entry.
        Map<String, BigDecimal> rates = new DiffRateCalcService(param, paramEntry, Collections.singleton(16L)).calcRate(param);
        // Each balance value has the form material@costelement@costsubelement, for example
        // "101@1@11"; the rate map keys it as an upper-case diff type, "@", and the SHA-256 Base64
        // of that value, so the lookup hashes it the same way.
        for (List<String> values : new LinearEquationsDataFactory(param, paramEntry).getBalanceDmData().values()) {
            for (String value : values) {
                // split("") yields the thirteen one-letter diff types; their order only changes
                // the print order.
                for (String diffType : "GHKMPQRSTCXWY".split("")) {
                    BigDecimal rate = rates.get(diffType + "@" + CommonUtils.getSHA256Base64Str(value));
                    // A missing key means no rate for that type and value; for example only G is
                    // expected for "101@1@11" and only H for "101@1@12".
                    if (rate != null) {
                        System.out.println(diffType + "\t" + value + "\t" + rate);
                    }
                }
            }
        }

        System.out.println("== Job 2, negative-unit-price bill");
        // Row meta: three long key columns, three quantity columns, then diff_?_bal, ddiff_? and
        // outdiff_? for each of the thirteen types, 45 fields in all.
        List<Field> fields = new ArrayList<>();
        for (String name : "material,costelement,costsubelement".split(",")) {
            fields.add(new Field(name, DataType.LongType));
        }
        for (String name : "balqty,qty,outqty".split(",")) {
            fields.add(new Field(name, DataType.BigDecimalType));
        }
        for (String diffType : "ghkmpqrstcxwy".split("")) {
            for (String name : new String[]{"diff_" + diffType + "_bal", "ddiff_" + diffType, "outdiff_" + diffType}) {
                fields.add(new Field(name, DataType.BigDecimalType));
            }
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        // Both rows belong to material 101 and differ in cost sub-element 11 and 12; each fills
        // one diff type and newRow leaves every other column null.
        List<Object[]> rows = Arrays.asList(
                newRow(rowMeta, "material", 101, "costelement", 1, "costsubelement", 11, "balqty", 20, "qty", 10, "outqty", 5,
                        "diff_g_bal", 100, "ddiff_g", 50, "outdiff_g", 80),
                newRow(rowMeta, "material", 101, "costelement", 1, "costsubelement", 12, "balqty", 20, "qty", 10, "outqty", 5,
                        "diff_h_bal", 30, "ddiff_h", 20, "outdiff_h", 10));
        // Filled by the function; the test expects it to hold the SHA-256 Base64 of the material
        // once a bill is saved.
        Set<String> keyCols = new HashSet<>();
        // Head data is keyed by the material as text, so only material 101 has it here.
        Map<String, String> stdHeadData = Collections.singletonMap("101", "1@1@1@2@101@3@4@5@6@7@8@9@10@11@12");
        NegativeUnitPriceCreateOutStdBill billFunction = new NegativeUnitPriceCreateOutStdBill(2, stdHeadData, "material", keyCols, new Date(), 202612L, 1L);
        List<Object> billIds = new ArrayList<>();
        // The collector keeps the first value of each collected row, which the example and the
        // test read as the new bill id.
        billFunction.reduce(Algo.create("example").createDataSet(rows.iterator(), rowMeta).iterator(), values -> billIds.add(values[0]));
        System.out.println("collected bill ids: " + billIds + ", keyCols: " + keyCols);
        // Throws IndexOutOfBoundsException if the reduce saved no bill, which also stops the later
        // jobs.
        print("select * from t_cal_stdcostdiff where fid = ?", billIds.get(0));
        print("select * from t_cal_stdcostdiffentry where fid = ?", billIds.get(0));
        print("select s.* from t_cal_stdcostdiffsubentry s join t_cal_stdcostdiffentry e on e.fentryid = s.fentryid where e.fid = ?", billIds.get(0));
        // 物料102没有单据头数据：不生成单据
        billFunction.reduce(Algo.create("example").createDataSet(Collections.singletonList(newRow(rowMeta, "material", 102, "costelement", 1,
                "costsubelement", 11, "qty", 10, "ddiff_g", 50)).iterator(), rowMeta).iterator(), values -> billIds.add(values[0]));
        System.out.println("material 102 without head data, collected bill ids: " + billIds);

        System.out.println("== Job 3, tail differences");
        // next() fails if the bill from job 2 has no entry row.
        Long entryId = DB.queryDataSet("example", ROUTE, "select fentryid from t_cal_stdcostdiffentry where fid = ?",
                new Object[]{billIds.get(0)}).iterator().next().getLong("fentryid");
        String[] names = "entryid,costaccountid,bookdate,materialid,g,h,k,m,p,q,r,s,t,c,w,x,y,adjustamt,subentryentity".split(",");
        Field[] tailFields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            // Index 2 (bookdate) is a date, indexes 0, 1 and 3 are longs, index 18
            // (subentryentity) is a string and indexes 4 to 17 (g to y, then adjustamt) are
            // BigDecimal.
            tailFields[i] = new Field(names[i], i == 2 ? DataType.DateType : i < 4 ? DataType.LongType : i == 18 ? DataType.StringType : DataType.BigDecimalType);
        }
        // adjustamt -65.01 equals g -55.01 plus h -10.00; the remaining diff slots start null.
        Object[] tailValues = {entryId, 1L, new Date(), 101L, new BigDecimal("-55.01"), new BigDecimal("-10.00"), null, null, null, null,
                null, null, null, null, null, null, null, new BigDecimal("-65.01"), "tail"};
        // The fill covers indexes 6 to 16, types k to y, and stops before adjustamt at 17.
        Arrays.fill(tailValues, 6, 17, BigDecimal.ZERO);
        RowX tailRow = newRowX(tailValues);
        // The entry argument is null and the collector overrides nothing, so the job's effect is
        // read back from the entry row printed next.
        new UpdateTotalTailDiffFunction(new RowMeta(tailFields), param, null).reduce(Collections.singletonList(tailRow), new Collector() {
        });
        print("select fentryid, fadjustamt, fdiff_g, fdiff_h, fsubentryentity from t_cal_stdcostdiffentry where fentryid = ?", entryId);

        System.out.println("== Job 4, group print");
        RowMeta printMeta = new RowMeta(new Field[]{new Field("material", DataType.LongType), new Field("qty", DataType.BigDecimalType)});
        // Two rows of material and quantity; TestFunctionTest shows the function prints the field
        // names and each row tab-separated.
        new TestFunction(printMeta).reduce(Arrays.asList(newRowX(101L, BigDecimal.TEN), newRowX(102L, BigDecimal.ONE)), new Collector() {
        });
    }

    /**
     * Takes name/value pairs and places each value at its field's index; fields not named stay
     * null, and an odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Object[] newRow(RowMeta rowMeta, Object... namesAndValues) {
        Object[] values = new Object[rowMeta.getFieldNames().length];
        for (int i = 0; i < namesAndValues.length; i += 2) {
            values[rowMeta.getFieldIndex((String) namesAndValues[i])] = namesAndValues[i + 1];
        }
        return values;
    }

    /**
     * Copies positional values into a RowX of the same width.
     */
    private static RowX newRowX(Object... values) {
        RowX row = new RowX(values.length);
        for (int i = 0; i < values.length; i++) {
            row.set(i, values[i]);
        }
        return row;
    }

    /**
     * Runs a one-parameter query on the example route and prints the result with its header.
     */
    private static void print(String sql, Object param) {
        DB.queryDataSet("example", ROUTE, sql, new Object[]{param}).print(true);
    }
}
