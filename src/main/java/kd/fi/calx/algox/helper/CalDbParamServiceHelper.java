/*
 * Reads one value from t_cal_dbparam by key on the cal route and converts it, giving null or a
 * caller default when the key has no row.
 */
package kd.fi.calx.algox.helper;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 读取核算数据库参数（t_cal_dbparam）
 */
public class CalDbParamServiceHelper {

    /**
     * 参数未设置时返回null
     */
    public static Boolean getBoolean(String key) {
        String value = getValue(key);
        // Boolean.valueOf is true only for "true" in any letter case; any other stored text reads
        // as false.
        return value == null ? null : Boolean.valueOf(value);
    }

    public static String getString(String key, String defaultValue) {
        String value = getValue(key);
        return value == null ? defaultValue : value;
    }

    private static String getValue(String key) {
        try (DataSet dataSet = DB.queryDataSet("CalDbParamServiceHelper", new DBRoute("cal"),
                "select fvalue from t_cal_dbparam where fkey = ?", new Object[]{key})) {
            // With several rows for one key, only the first row's value is used.
            return dataSet.isEmpty() ? null : dataSet.iterator().next().getString("fvalue");
        }
    }
}
