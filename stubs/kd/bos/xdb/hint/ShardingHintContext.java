// Stand-in for the kd.bos platform: sharding hints. A single database has no shards, so the hint is
// only held for the thread until it is closed.
package kd.bos.xdb.hint;

import kd.bos.xdb.sharding.sql.FilterType;

public class ShardingHintContext implements AutoCloseable {
    private static final ThreadLocal<ShardingHintContext> CURRENT = new ThreadLocal<>();

    public static ShardingHintContext create(String table, ShardingHintCondition[] conditions) {
        return new ShardingHintContext();
    }

    public void set() {
        CURRENT.set(this);
    }

    @Override
    public void close() {
        CURRENT.remove();
    }

    public static class ShardingHintCondition {
        public ShardingHintCondition(String field, FilterType filterType, Object value) {
        }
    }
}
