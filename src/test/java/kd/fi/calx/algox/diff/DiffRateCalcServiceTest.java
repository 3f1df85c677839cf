/*
 * Checks DiffRateCalcService rates against example/data.sql for cost account 1, period 202612,
 * material as the only dimension and entry 16 as the cross-period entry. setUp reloads the
 * database before each test, so rows or parameters a test changes do not reach the next one.
 */
package kd.fi.calx.algox.diff;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.fi.calx.algox.TestDb;
import kd.fi.calx.algox.util.CommonUtils;

class DiffRateCalcServiceTest {
    private final DiffAllocParamter param = new DiffAllocParamter();
    private final DiffAllocParamterEntry paramEntry = new DiffAllocParamterEntry();

    @BeforeEach
    void setUp() {
        TestDb.reset();
        param.setPeriodId(202612L);
        param.setDiffAllocDims("material");
        paramEntry.setCostAccountId(1L);
    }

    private Map<String, BigDecimal> calcRate() {
        return new DiffRateCalcService(param, paramEntry, Collections.singleton(16L)).calcRate(param);
    }

    /**
     * example/data.sql solved by hand: 101 sends 4 to 102, 102's entry 16 is cross-month, 103 has no
     * issues and 104 (its own group 1@13) no receipts, so neither gets a rate.
     */
    @Test
    void ratesSolvedByHand() {
        Map<String, BigDecimal> expected = new HashMap<>();
        // Keys are the upper-case diff type, "@", and the SHA-256 Base64 of
        // material@element@sub-element; values carry scale 10 because map equality uses
        // BigDecimal.equals, where 6 and 6.0000000000 differ.
        expected.put("G@" + CommonUtils.getSHA256Base64Str("101@1@11"), new BigDecimal("6.0000000000"));
        expected.put("G@" + CommonUtils.getSHA256Base64Str("102@1@11"), new BigDecimal("5.0000000000"));
        expected.put("H@" + CommonUtils.getSHA256Base64Str("101@1@12"), new BigDecimal("2.0000000000"));
        expected.put("H@" + CommonUtils.getSHA256Base64Str("102@1@12"), new BigDecimal("3.0000000000"));
        assertEquals(expected, calcRate());
    }

    @Test
    void unsetOrSplitQueriesMultiThreadingAndModelAGiveTheSameRates() {
        // The baseline uses whatever parameters the data script loads.
        Map<String, BigDecimal> expected = calcRate();
        // An unset QUERY_HEAD_ENTRY_SPILT counts as false.
        TestDb.execute("delete from t_cal_dbparam");
        assertEquals(expected, calcRate(), "unset");
        for (String key : new String[]{"QUERY_HEAD_ENTRY_SPILT", "START_MULTI_THREAD", "LINEAREQU_RESOLVE_MODEL"}) {
            // merge inserts or replaces each key and keeps the earlier ones, so the last run has
            // all three set; LINEAREQU_RESOLVE_MODEL gets "A" and the other keys "true".
            TestDb.execute("merge into t_cal_dbparam key (fkey) values (?, ?)", key, key.startsWith("L") ? "A" : "true");
            assertEquals(expected, calcRate(), key);
        }
    }
}
