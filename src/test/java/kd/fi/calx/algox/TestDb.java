/*
 * Test helper that rebuilds the cal database and runs single statements and queries on it.
 */
package kd.fi.calx.algox;

import java.util.Collections;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 测试数据库：重建表结构并装入示例数据
 */
public class TestDb {
    public static final DBRoute ROUTE = new DBRoute("cal");

    public static void reset() {
        // Dropping everything first means each test sees only what the two scripts load.
        execute("drop all objects");
        execute("runscript from 'classpath:/schema.sql'");
        execute("runscript from 'example/data.sql'");
    }

    public static void execute(String sql, Object... params) {
        // The parameters form one batch row, so the statement runs once.
        DB.executeBatch(ROUTE, sql, Collections.singletonList(params));
    }

    public static DataSet query(String sql, Object... params) {
        return DB.queryDataSet("test", ROUTE, sql, params);
    }
}
