// Stand-in for the kd.bos platform: id generation; a clock-seeded counter keeps ids unique across runs.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {
    private static final AtomicLong SEQ = new AtomicLong(System.currentTimeMillis() * 1000);

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = SEQ.incrementAndGet();
        }
        return ids;
    }
}
