/*
 * Captures standard output while TestFunction reduces two rows of material and lot, then checks
 * that the header and each tab-separated row were printed.
 */
package kd.fi.calx.algox.diff.function;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;

class TestFunctionTest {

    @Test
    void printsTheGroupsRows() {
        RowX first = new RowX(2);
        first.set(0, 101L);
        first.set(1, "lot-a");
        RowX second = new RowX(2);
        second.set(0, 102L);
        second.set(1, "lot-b");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // Autoflush pushes each println into the buffer before it is read.
        System.setOut(new PrintStream(out, true));
        try {
            new TestFunction(new RowMeta(new Field[]{new Field("material", DataType.LongType), new Field("lot", DataType.StringType)}))
                    .reduce(Arrays.asList(first, second), new Collector() {
                    });
        } finally {
            // Restoring in finally keeps later output on the real stream even if reduce throws.
            System.setOut(stdout);
        }
        String printed = out.toString();
        // The captured text is the failure message, so a mismatch shows what was printed.
        assertTrue(printed.contains("material\tlot") && printed.contains("101\tlot-a") && printed.contains("102\tlot-b"), printed);
    }
}
