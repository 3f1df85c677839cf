/*
 * Runs NegativeUnitPriceCreateOutStdBill on one-row groups against a freshly loaded database and
 * checks the saved bill rows, the key set and the collected bill ids. The reduce helper declares
 * every column as BigDecimal, takes the FIELDS values in order, and keys its head data by the
 * material it is given, which may differ from the row's own material. keyCols and billIds are
 * instance fields, so both reduces in one test add to the same collections.
 */
package kd.fi.calx.algox.diff.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.fi.calx.algox.TestDb;
import kd.fi.calx.algox.util.CommonUtils;

class NegativeUnitPriceCreateOutStdBillTest {
    /**
     * rowData values follow this order, and the helper appends the other types' columns after it.
     */
    private static final String[] FIELDS = {"material", "costelement", "costsubelement", "balqty", "qty", "outqty", "diff_g_bal", "ddiff_g", "outdiff_g"};
    private final Set<String> keyCols = new HashSet<>();
    private final List<Object> billIds = new ArrayList<>();

    @BeforeEach
    void setUp() {
        TestDb.reset();
    }

    /**
     * Reduces a group of one row (the FIELDS values, the other diff types zero), with head data for headMaterial.
     */
    private void reduce(String headMaterial, Object... rowData) {
        // Nine FIELDS columns plus three for each of the twelve other types give 45 columns.
        List<Field> fields = new ArrayList<>();
        for (String name : FIELDS) {
            fields.add(new Field(name, DataType.BigDecimalType));
        }
        List<Object> rowValues = new ArrayList<>();
        Collections.addAll(rowValues, rowData);
        for (String diffType : "hkmpqrstcxwy".split("")) {
            Collections.addAll(fields, new Field("diff_" + diffType + "_bal", DataType.BigDecimalType),
                    new Field("ddiff_" + diffType, DataType.BigDecimalType), new Field("outdiff_" + diffType, DataType.BigDecimalType));
            // The three columns of each other type are zero, so only g carries amounts.
            Collections.addAll(rowValues, 0, 0, 0);
        }
        RowMeta rowMeta = new RowMeta(fields.toArray(new Field[0]));
        // The collector keeps the first value of each collected row as the bill id.
        new NegativeUnitPriceCreateOutStdBill(2, Collections.singletonMap(headMaterial, "1@1@1@2@101@3@4@5@6@7@8@9@10@11@12"), "material",
                keyCols, new Date(), 202612L, 1L).reduce(Algo.create("test").createDataSet(Collections.singletonList(rowValues.toArray()).iterator(), rowMeta).iterator(),
                values -> billIds.add(values[0]));
    }

    @Test
    void savesTheBillOfTheWorkedExample() {
        // Material 101, element 1, sub-element 11, balqty 20, qty 10, outqty 5, diff_g_bal 100,
        // ddiff_g 50, outdiff_g 80; the test expects a g difference and adjustment of -55 for this
        // row.
        reduce("101", 101, 1, 11, 20, 10, 5, 100, 50, 80);
        assertEquals(1, billIds.size());
        // The key set gets the SHA-256 Base64 of the material text "101".
        assertEquals(Collections.singleton(CommonUtils.getSHA256Base64Str("101")), keyCols);
        Row entry = TestDb.query("select * from t_cal_stdcostdiffentry where fid = ?", billIds.get(0)).iterator().next();
        // compareTo ignores scale, so -55 matches however many decimals are stored.
        assertEquals(0, new BigDecimal("-55").compareTo(entry.getBigDecimal("fdiff_g")));
        assertEquals(0, new BigDecimal("-55").compareTo(entry.getBigDecimal("fadjustamt")));
        Row subEntry = TestDb.query("select * from t_cal_stdcostdiffsubentry where fentryid = ?", entry.getLong("fentryid")).iterator().next();
        assertEquals(0, new BigDecimal("-55").compareTo(subEntry.getBigDecimal("fddiff_g")));
        // The sub-entry keeps the row's cost sub-element 11.
        assertEquals(11L, subEntry.getLong("fcostsubelement"));
    }

    @Test
    void zeroAdjustmentOrNoHeadDataSavesNothing() {
        // Same row with outdiff_g 25, which the test name treats as a zero adjustment.
        reduce("101", 101, 1, 11, 20, 10, 5, 100, 50, 25);
        // Head data exists only for 102 while the row is material 101, so this group has no head
        // data.
        reduce("102", 101, 1, 11, 20, 10, 5, 100, 50, 80);
        assertTrue(billIds.isEmpty());
        assertTrue(keyCols.isEmpty());
        // Neither call may leave a bill head behind.
        assertTrue(TestDb.query("select * from t_cal_stdcostdiff").isEmpty());
    }
}
