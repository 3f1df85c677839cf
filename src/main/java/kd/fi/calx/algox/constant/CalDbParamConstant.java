package kd.fi.calx.algox.constant;

/**
 * 核算数据库参数（t_cal_dbparam）的键
 */
public class CalDbParamConstant {
    // 差异率取数和求解是否多线程
    public static final String START_MULTI_THREAD = "START_MULTI_THREAD";
    // 单据头和分录是否分开查询
    public static final String QUERY_HEAD_ENTRY_SPILT = "QUERY_HEAD_ENTRY_SPILT";
    // 解方程模式：A 为 resolve，其他为 resolveNew
    public static final String LINEAREQU_RESOLVE_MODEL = "LINEAREQU_RESOLVE_MODEL";
}
