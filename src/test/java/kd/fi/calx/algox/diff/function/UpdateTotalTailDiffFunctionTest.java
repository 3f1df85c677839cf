/*
 * Runs UpdateTotalTailDiffFunction over positional 19-value rows against two entries of bill 1,
 * checking the written amounts and what survives a failing run. The function's row meta names only
 * entryid, costaccountid and bookdate, while each row carries all nineteen values in the order
 * listed on newRow.
 */
package kd.fi.calx.algox.diff.function;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.exception.KDBizException;
import kd.fi.calx.algox.TestDb;

class UpdateTotalTailDiffFunctionTest {
    private final UpdateTotalTailDiffFunction function = new UpdateTotalTailDiffFunction(new RowMeta(new Field[]{
            new Field("entryid", DataType.LongType), new Field("costaccountid", DataType.LongType), new Field("bookdate", DataType.DateType)}), null, null);

    @BeforeEach
    void setUp() {
        TestDb.reset();
        // The entries must exist so the function has rows to update.
        TestDb.execute("insert into t_cal_stdcostdiffentry (fentryid, fid) values (1, 1), (2, 1)");
    }

    /**
     * entryid, costaccountid, bookdate, materialid, diffs g to y, adjustamt, subentryentity
     */
    private RowX newRow(long entryId, BigDecimal adjustAmt) {
        RowX row = new RowX(19);
        Object[] values = {entryId, 1L, new Date(), 101L};
        for (int i = 0; i < 19; i++) {
            // Indexes 4 to 17 get their own index as the amount, so g is 4, h is 5, k is 6 and m
            // is 7; index 18 gets "tail".
            row.set(i, i < 4 ? values[i] : i < 18 ? BigDecimal.valueOf(i) : "tail");
        }
        // adjustamt at index 17 is overwritten after the loop, so a null passed here reaches the
        // function.
        row.set(17, adjustAmt);
        return row;
    }

    private BigDecimal getAdjustAmt(long entryId) {
        return TestDb.query("select fadjustamt from t_cal_stdcostdiffentry where fentryid = ?", entryId).iterator().next().getBigDecimal("fadjustamt");
    }

    @Test
    void updatesTheEntries() {
        function.reduce(Arrays.asList(newRow(1, BigDecimal.TEN), newRow(2, BigDecimal.ONE)), new Collector() {
        });
        // compareTo ignores scale.
        assertEquals(0, BigDecimal.TEN.compareTo(getAdjustAmt(1)));
        assertEquals(0, BigDecimal.ONE.compareTo(getAdjustAmt(2)));
        assertEquals("tail", TestDb.query("select fsubentryentity from t_cal_stdcostdiffentry where fentryid = 1").iterator().next().getString("fsubentryentity"));
        // m comes before p in the SQL: index 7 is fdiff_m
        assertEquals(0, BigDecimal.valueOf(7).compareTo(TestDb.query("select fdiff_m from t_cal_stdcostdiffentry where fentryid = 1").iterator().next().getBigDecimal("fdiff_m")));
    }

    @Test
    void failingBatchRollsBackAloneAndStopsTheRest() {
        List<RowX> rows = new ArrayList<>();
        // A thousand rows for entry 1 come before the two rows for entry 2, and the last row has a
        // null adjustamt.
        for (int i = 0; i < 1000; i++) {
            rows.add(newRow(1, BigDecimal.TEN));
        }
        rows.add(newRow(2, BigDecimal.ONE));
        rows.add(newRow(2, null));
        assertThrows(KDBizException.class, () -> function.reduce(rows, new Collector() {
        }));
        // The test expects entry 1 to keep 10 while entry 2 stays at zero, so only the work around
        // the failing row is undone and nothing after it runs.
        assertEquals(0, BigDecimal.TEN.compareTo(getAdjustAmt(1)));
        assertEquals(0, BigDecimal.ZERO.compareTo(getAdjustAmt(2)));
    }
}
