/*
 * Computes difference rates by building and solving one linear system for each difference type and
 * balance group. The constructor loads seven maps through LinearEquationsDataFactory, either one
 * after another or as parallel pool tasks, depending on the START_MULTI_THREAD parameter. calcRate
 * then calls resolve for every pair of type in diffTypes and group from getBalanceDmData. resolve
 * builds the constant vector b and the coefficient matrix A from those maps, drops dimensions with
 * no current-period output from both, solves through the factory and returns only the non-zero
 * rates. The constructor must finish loading before calcRate runs, since every matrix step reads
 * the loaded fields.
 */
package kd.fi.calx.algox.diff;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.calx.algox.constant.CalDbParamConstant;
import kd.fi.calx.algox.diff.helper.DiffAllocHelper;
import kd.fi.calx.algox.helper.CalDbParamServiceHelper;
import kd.fi.calx.algox.util.CommonUtils;

/**
 * 差异率算法
 *
 */

public class DiffRateCalcService implements Serializable {
    private static final Log logger = LogFactory.getLog(DiffRateCalcService.class);

    /**
     * 差异类型
     */
    private static String[] diffTypes = new String[]{
            "G",
            "H",
            "K",
            "M",
            "P",
            "Q", "R",
            "S",
            "T",
            "C",
            "X",
            "W",
            "Y"};

    /**
     * 线性方程数据构造工厂
     */
    private LinearEquationsDataFactory linearEqDataFactory;

    // 跨期记录的分录id集合
    private Set<Long> crossMonthRecordEntryIds;


    /**
     * 可变系数相关取数
     */
    //key：维度 value : 本期发出数量
    private Map<String, BigDecimal> periodOutputQtyMap;
    //key：维度 value : 本期加工固定发出数量
    private Map<String, BigDecimal> periodFixedOutputQtyMap;
    //key1：IN#维度/OUT#维度 key2：第二维度 value：互转数量
    private Map<String, Map<String, BigDecimal>> transInQtyWithDmMap;
    //key：维度 value：收入总数量
    private Map<String, BigDecimal> periodIntputQtyMap;

    /**
     * 常量系数相关取数
     */
    //跨期转出差异数据
    //key：差异类型@维度
    private Map<String, BigDecimal> crossPeriodOutputDiffMap;
    //本期收入差异数据
    //key：差异类型@维度 value:差异
    private Map<String, BigDecimal> periodInputDiffMap;
    //期初差异数据
    //key：差异类型@维度 value:差异
    private Map<String, BigDecimal> periodBeginDiffMap;

    // 1、构造方法
    public DiffRateCalcService(DiffAllocParamter param, DiffAllocParamterEntry paramEntry, Set<Long> entryIds) {
        // 构造线性数据生成工厂对象
        crossMonthRecordEntryIds = entryIds;
        // The one factory built here serves every later step: the seven loaders below,
        // getBalanceDmData in calcRate, and the solve and close calls in resolve. The entry id set
        // is kept as passed and handed to the output, fixed output, transfer and cross-month
        // difference queries.
        linearEqDataFactory = new LinearEquationsDataFactory(param, paramEntry);

        // 开启多线程
        Boolean startMultiThread = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.START_MULTI_THREAD);
        // getBoolean can return null when the parameter is unset. That is treated as false, so the
        // sequential path is the default.
        if (startMultiThread == null) {
            startMultiThread = Boolean.FALSE;
        }
        if (startMultiThread) {
            // The threaded path always uses getCurrOutputQtyByBill with the entry ids and
            // getInputQtyByBill, whatever QUERY_HEAD_ENTRY_SPILT holds.
            buildCalcParamByThread(param, linearEqDataFactory);
        } else {
            // Each load is timed on its own. startTime is reset before each query and the elapsed
            // milliseconds are logged with the batch info, so the slow query for a batch can be
            // found.
            Long startTime = System.currentTimeMillis();
            // An unset value counts as false, as START_MULTI_THREAD does. It picks the "New" query
            // variants for output and input quantities only.
            Boolean splitQuery = Boolean.TRUE.equals(CalDbParamServiceHelper.getBoolean(CalDbParamConstant.QUERY_HEAD_ENTRY_SPILT));
            // 1.1、生成器方法——获取可变系数相关取数
            // 生成本期发出数量
            if (splitQuery) {
                // The New output variant takes no entry id set, while the other variant receives
                // crossMonthRecordEntryIds.
                periodOutputQtyMap = linearEqDataFactory.getCurrOutputQtyByBillNew();
            } else {
                periodOutputQtyMap = linearEqDataFactory.getCurrOutputQtyByBill(crossMonthRecordEntryIds);
            }
            Long endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getCurrOutputQtyByBill_time:" + (endTime - startTime) + "ms");
            // 生成本期固定加工发出数量
            startTime = System.currentTimeMillis();
            periodFixedOutputQtyMap = linearEqDataFactory.getPeriodFixedOutputQty(crossMonthRecordEntryIds);
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getCurrOutputQtyByBill_time:" + (endTime - startTime) + "ms");
            // 生成本期互转
            startTime = System.currentTimeMillis();
            // The transfer map holds two entries per dimension, one prefixed IN# and one OUT#.
            // setVariableMatrix reads both for each row.
            transInQtyWithDmMap = linearEqDataFactory.getCalcDmTransInQty(crossMonthRecordEntryIds);
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getCalcDmTransInQty_time:" + (endTime - startTime) + "ms");
            // 生成本期收入数量
            startTime = System.currentTimeMillis();
            if (splitQuery) {
                periodIntputQtyMap = linearEqDataFactory.getInputQtyByBillNew();
            } else {
                periodIntputQtyMap = linearEqDataFactory.getInputQtyByBill();
            }
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getInputQtyByBill_time:" + (endTime - startTime) + "ms");

            // 1.2、生成器方法——获取常量系数相关取数
            // 生成跨期转出差异数据
            startTime = System.currentTimeMillis();
            // The three difference maps are looked up later under difference type@full dimension.
            // The four quantity maps are looked up under the dimension with its last two segments
            // removed.
            crossPeriodOutputDiffMap = linearEqDataFactory.getCrossMonthOutDiffData(crossMonthRecordEntryIds);
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getCrossMonthOutDiffData_time:" + (endTime - startTime) + "ms");
            // 生成本期收入差异数据
            startTime = System.currentTimeMillis();
            periodInputDiffMap = linearEqDataFactory.getPeriodInDiffDataByBill();
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getPeriodInDiffDataByBill_time:" + (endTime - startTime) + "ms");
            // 生成期初差异数据
            startTime = System.currentTimeMillis();
            periodBeginDiffMap = linearEqDataFactory.getPeriodBeginDiffData();
            endTime = System.currentTimeMillis();
            logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getPeriodBeginDiffData_time:" + (endTime - startTime) + "ms");
        }
    }

    // 2、多线程计算线性参数
    private void buildCalcParamByThread(DiffAllocParamter param, LinearEquationsDataFactory linearEqDataFactory) {
        logger.info("buildCalcParamByThread start");
        // The count of 7 must equal the number of tasks submitted below. With a different count,
        // await either blocks for good or returns before all fields are set.
        CountDownLatch latch = new CountDownLatch(7);
        // Keeps only the first failure, because compareAndSet from null succeeds once. Later
        // failures are logged but not rethrown.
        AtomicReference<Exception> error = new AtomicReference<>();

        Long startTime = System.currentTimeMillis();
        // Each loader is a separate pool task that assigns one field of this instance. The fields
        // are read only after latch.await, and CountDownLatch makes everything a task did before
        // countDown visible to the thread returning from await.
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {
                    periodOutputQtyMap = linearEqDataFactory.getCurrOutputQtyByBill(crossMonthRecordEntryIds);
                } catch (Exception e) {
                    logger.error("CountDownLatch -> countDown 1 error ", e);
                    error.compareAndSet(null, e);
                    // Throwing inside the task does not reach the constructor. The constructor
                    // learns of the failure only through the error reference checked after await.
                    throw new KDBizException(e.getMessage());
                } finally {
                    // countDown sits in finally so a failing query still releases the latch. The
                    // field it was loading then stays null, and the constructor throws its error.
                    latch.countDown();
                }
            }
        });

        Long endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getCurrOutputQtyByBill_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {
                    periodFixedOutputQtyMap = linearEqDataFactory.getPeriodFixedOutputQty(crossMonthRecordEntryIds);
                } catch (Exception e) {
                    logger.error("CountDownLatch -> countDown 2 error ", e);
                    error.compareAndSet(null, e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });

        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getCurrOutputQtyByBill_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {
                    transInQtyWithDmMap = linearEqDataFactory.getCalcDmTransInQty(crossMonthRecordEntryIds);
                } catch (Exception e) {
                    logger.error("CountDownLatch -> countDown 3 error ", e);
                    error.compareAndSet(null, e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });

        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getCalcDmTransInQty_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {
                    periodIntputQtyMap = linearEqDataFactory.getInputQtyByBill();
                } catch (Exception e) {
                    logger.error("CountDownLatch -> countDown 4 error ", e);
                    error.compareAndSet(null, e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });
        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getInputQtyByBill_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {
                    crossPeriodOutputDiffMap = linearEqDataFactory.getCrossMonthOutDiffData(crossMonthRecordEntryIds);
                } catch (Exception e) {
                    logger.error("CountDownLatch -> countDown 5 error ", e);
                    error.compareAndSet(null, e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });
        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getCrossMonthOutDiffData_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {
                    periodInputDiffMap = linearEqDataFactory.getPeriodInDiffDataByBill();
                } catch (Exception e) {
                    logger.error("CountDownLatch -> countDown 6 error ", e);
                    error.compareAndSet(null, e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });
        endTime = System.currentTimeMillis();
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getPeriodInDiffDataByBill_time:" + (endTime - startTime) + "ms");

        startTime = System.currentTimeMillis();
        ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
            @Override
            public void run() {
                try {
                    periodBeginDiffMap = linearEqDataFactory.getPeriodBeginDiffData();
                } catch (Exception e) {
                    logger.error("CountDownLatch -> countDown 6 error ", e);
                    error.compareAndSet(null, e);
                    throw new KDBizException(e.getMessage());
                } finally {
                    latch.countDown();
                }
            }
        });

        try {
            // Returns once all seven tasks have counted down, whether they succeeded or failed.
            latch.await();
        } catch (InterruptedException e) {
            logger.error("DiffRateCalcService->latch.await() error ", e);
            // An interrupt while waiting ends construction with a KDBizException. Nothing here
            // cancels the tasks already submitted.
            throw new KDBizException(e.getMessage());
        }
        // The first recorded failure is rethrown, so construction fails instead of leaving an
        // object with a null loader field.
        if (error.get() != null) {
            throw new KDBizException(error.get().getMessage());
        }
        endTime = System.currentTimeMillis();
        // Covers the wait for all tasks, measured from the submission of the last loader.
        logger.info("task's-currBatch:" + param.getBatchInfo() + ":" + "linearEqDataFactory.getPeriodBeginDiffData_time:" + (endTime - startTime) + "ms");

    }

    /**
     * 3、计算差异率——线性方程算法计算差异率
     */
    public Map<String, BigDecimal> calcRate(DiffAllocParamter param) {
        // 多线程时各线程同时写入，需线程安全
        Map<String, BigDecimal> diffRateMap = new ConcurrentHashMap<>(16);

        // The flag is read again here, not stored, so its value when calcRate runs picks this
        // path, independently of the path the constructor took.
        Boolean startMultiThread = CalDbParamServiceHelper.getBoolean(CalDbParamConstant.START_MULTI_THREAD);
        if (startMultiThread == null) {
            startMultiThread = Boolean.FALSE;
        }

        // 2.1、生成物料方程组划分维度
        Map<String, List<String>> balanceDmDataMap = linearEqDataFactory.getBalanceDmData();
        // Both branches call resolve once for every difference type and every balance group. With
        // the 13 types and 4 groups that is 52 calls.
        if (startMultiThread) {
            // One task per difference type, so the latch count follows the length of diffTypes.
            // Each task walks all balance groups for its own type.
            CountDownLatch latch = new CountDownLatch(diffTypes.length);
            AtomicReference<Exception> error = new AtomicReference<>();
            for (String diffType : diffTypes) {
                ThreadPools.executeOnce(this.getClass().getName(), new Runnable() {
                    @Override
                    public void run() {
                        try {
                            for (Map.Entry<String, List<String>> balanceDmData : balanceDmDataMap.entrySet()) {
                                // Every key starts with its task's single-letter type and an @, so
                                // tasks writing at the same time into the shared ConcurrentHashMap
                                // never write each other's keys.
                                diffRateMap.putAll(resolve(param, diffType, balanceDmData.getKey(), balanceDmData.getValue()));
                            }
                        } catch (Exception e) {
                            logger.error("CountDownLatch -> countDown 1 error ", e);
                            error.compareAndSet(null, e);
                            throw new KDBizException(e.getMessage());
                        } finally {
                            // Released in finally so await returns even when a task throws.
                            // calcRate then throws that task's error.
                            latch.countDown();
                        }
                    }
                });
            }
            try {
                latch.await();
            } catch (InterruptedException e) {
                logger.error("calcRate->latch.await() error ", e);
                throw new KDBizException(e.getMessage());
            }
            if (error.get() != null) {
                // Surfaces the first failed type as a KDBizException after all types have
                // finished.
                throw new KDBizException(error.get().getMessage());
            }
        } else {
            for (String diffType : diffTypes) {
                for (Map.Entry<String, List<String>> balanceDmData : balanceDmDataMap.entrySet()) {
                    // 2.2、计算差异率——线性方程算法计算差异率(x)
                    diffRateMap.putAll(resolve(param, diffType, balanceDmData.getKey(), balanceDmData.getValue()));
                }
            }
        }

        // Holds only non-zero rates. A dimension with no output, a group whose solve failed, and a
        // rate equal to zero all leave no key.
        return diffRateMap;
    }

    /**
     * 2.2、计算差异率(x)
     * 由变量系数A（二维数组[n][n]）和常量系数b（一维数组[n]）求解方程组，得到各维度的差异率
     */
    private Map<String, BigDecimal> resolve(DiffAllocParamter param, String diffType, String balanceDmDataKey, List<String> balanceDmDataValue) {
        // The millisecond timestamp tags the log lines of this call and of the two matrix
        // builders, so their output for one group can be matched. Two calls in the same
        // millisecond share a tag.
        Long logTag = System.currentTimeMillis();

        DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_resolve_方程组划分维度：" + balanceDmDataKey);
        Map<String, BigDecimal> resolveRsMap = new HashMap<>(16);

        //跳过本期无发出的方程组
        // Must be computed with the same rule the matrices use, since resolve relies on it to skip
        // the same dimensions.
        Set<String> noOutputDims = getNoOutputDims(diffType, balanceDmDataKey, balanceDmDataValue);

        // 1.2.1	生成常量系数b(一维数组)
        BigDecimal[] constantMatrix = setConstantMatrix(diffType, balanceDmDataKey, balanceDmDataValue, logTag);

        // 1.2.2	生成变量系数A（二维数组）
        BigDecimal[][] variableMatrix = setVariableMatrix(diffType, balanceDmDataKey, balanceDmDataValue, logTag);

        // 1.2.3	算法方程组求解，计算差异率（由BigDecimal一维数组表示）
        BigDecimal[] resolveResult = null;

        // A failing solve is logged and swallowed, leaving resolveResult null. This group then
        // yields no rates for this type, and calcRate goes on with the rest.
        try {
            // 解方程模式为A时用resolve，否则用resolveNew
            if ("A".equals(CalDbParamServiceHelper.getString(CalDbParamConstant.LINEAREQU_RESOLVE_MODEL, null))) {
                resolveResult = linearEqDataFactory.resolve(variableMatrix, constantMatrix);
            } else {
                // Only the exact string A selects resolve. An unset parameter, read with default
                // null, or any other value selects resolveNew.
                resolveResult = linearEqDataFactory.resolveNew(variableMatrix, constantMatrix);
            }

        } catch (Exception e) {
            logger.error("物料解方程出错，维度key：" + balanceDmDataKey + "，异常信息：", e);
        } finally {
            if(linearEqDataFactory!=null){
                // close is called on the shared factory after every solve attempt, successful or
                // not.
                linearEqDataFactory.close();
            }
        }

        // 1.2.4	组装差异率，key为差异类型@维度摘要，无发出的维度不参与解的下标
        int index = 0;
        // index advances only for dimensions kept in the matrices, so it stays aligned with the
        // solution vector. For values [d0, d1, d2] where d1 has no output, d0 takes
        // resolveResult[0] and d2 takes resolveResult[1].
        for (String value : balanceDmDataValue) {
            // Result keys use getDomainStr's form of the dimension, not the raw string, so callers
            // that look up rates must build keys with the same helper.
            String valueStr = getDomainStr(value);
            if (noOutputDims.contains(value)) continue;

            String key = diffType + "@" + valueStr;

            // A null result, an index past its end or a null entry leaves that dimension without a
            // rate. A rate equal to zero by compareTo, such as 0.00, is also left out.
            if (resolveResult != null && index < resolveResult.length && resolveResult[index] != null) {
                if (BigDecimal.ZERO.compareTo(resolveResult[index]) != 0) {
                    DiffAllocHelper.writeLog(logger, key + "差异率：" + resolveResult[index]);
                    resolveRsMap.put(key, resolveResult[index]);
                }
            }
            index++;
        }
        return resolveRsMap;
    }

    /**
     * 跳过本期无发出的方程组
     */
    private Set<String> getNoOutputDims(String diffType, String balanceDmDataKey, List<String> balanceDmDataValue) {
        Set<String> noOutPutDims = new HashSet<>(16);

        for(String value:balanceDmDataValue){
            StringBuilder qtyKey = new StringBuilder();
            // A value such as a@b@c@d yields the quantity key a@b. The value needs at least three
            // segments: with two or fewer, qtyKey stays empty and substring(0, -1) throws.
            String[] values = value.split("@");
            // 去掉最后两段，拼接数量key
            for(int i=0;i<values.length-2;i++){
                qtyKey.append(values[i]).append("@");
            }
            // 获取本期发出
            BigDecimal periodOutputQty = periodOutputQtyMap.get(qtyKey.substring(0,qtyKey.length()-1));
            // Only a missing entry counts as no output; an entry holding zero keeps the dimension.
            // setConstantMatrix and setVariableMatrix apply the same test, so the skipped set, b
            // and A agree in size.
            if(periodOutputQty==null){
                noOutPutDims.add(value);
            }
        }
        return noOutPutDims;
    }

    /**
     * 2.2.1	生成常量系数(b)
     * 常量系数=（跨期转出差异x本期收入数量）-（本期收入差异x本期发出数量）-（期初差异x本期发出数量）
     * 本期无发出的维度不参与方程组
     */
    private BigDecimal[] setConstantMatrix(String diffType, String balanceDmDataKey, List<String> balanceDmDataValue, Long logTag) {
        int matrixCount = balanceDmDataValue.size();
        BigDecimal[] constantMatrix = new BigDecimal[matrixCount];

        // Records positions of dimensions without output. Their slots in constantMatrix stay null
        // and are removed after the loop.
        List<Integer> noOutPutIndex = new ArrayList<>(16);
        int index = 0;
        for (String value : balanceDmDataValue) {
            // key：差异类型@维度
            String diffKey = diffType + "@" + value;
            // 去掉最后两段得到数量key
            StringBuilder qtyKey = new StringBuilder();
            // Several values that share their leading segments read the same quantities but their
            // own differences, because the difference maps use the full value.
            String[] values = value.split("@");
            for (int i = 0; i < values.length - 2; i++) {
                qtyKey.append(values[i]).append("@");
            }
            String qtyKeyStr = qtyKey.substring(0, qtyKey.length() - 1);
            // 跨期转出差异
            BigDecimal crossPeriodOutDiff = crossPeriodOutputDiffMap.get(diffKey);
            // 本期收入差异
            BigDecimal periodInputDiff = periodInputDiffMap.get(diffKey);
            // 期初差异
            BigDecimal periodBeginDiff = periodBeginDiffMap.get(diffKey);
            // A missing difference counts as zero, while a missing output quantity removes the
            // dimension from the system.
            if (crossPeriodOutDiff == null) crossPeriodOutDiff = BigDecimal.ZERO;
            if (periodInputDiff == null) periodInputDiff = BigDecimal.ZERO;
            if (periodBeginDiff == null) periodBeginDiff = BigDecimal.ZERO;
            // 本期发出数量
            BigDecimal periodOutputQty = periodOutputQtyMap.get(qtyKeyStr);
            // 本期收入数量
            BigDecimal periodIntputQty = periodIntputQtyMap.get(qtyKeyStr);
            // 本期无发出的维度跳过计算
            if (periodOutputQty == null) {
                // index advances here too, so later values keep their original positions until the
                // compaction below.
                noOutPutIndex.add(index++);
                continue;
            }
            if (periodIntputQty == null) {
                periodIntputQty = BigDecimal.ZERO;
            }
            // 输出日志
            DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setConstantMatrix_跨期转出差异" + diffKey + ":" + crossPeriodOutDiff.toString());
            DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setConstantMatrix_收入差异（含跨期）" + diffKey + ":" + periodInputDiff.toString());
            DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setConstantMatrix_期初差异" + diffKey + ":" + periodBeginDiff.toString());
            DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setConstantMatrix_本期发出总数量" + diffKey + ":" + periodOutputQty.toString());
            DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setConstantMatrix_本期收入总数量" + diffKey + ":" + periodIntputQty.toString());
            // Worked example: cross-month difference 10, input difference 4, opening difference 1,
            // output 5 and input 3 give 10x3 - 4x5 - 1x5 = 5.
            BigDecimal crossPeriodRate = BigDecimal.ZERO;
            // With zero output the cross-month term is forced to zero; otherwise a non-zero input
            // quantity would still add crossDiff x input.
            if (BigDecimal.ZERO.compareTo(periodOutputQty) != 0) {
                crossPeriodRate = crossPeriodOutDiff.multiply(periodIntputQty);
            }
            BigDecimal periodInputRate = BigDecimal.ZERO;
            BigDecimal periodBeginRate = BigDecimal.ZERO;
            // With zero input quantity the cross-month term is already zero and this guard zeroes
            // the other two, so b for that dimension is 0.
            if (BigDecimal.ZERO.compareTo(periodIntputQty) != 0) {
                periodInputRate = periodInputDiff.multiply(periodOutputQty);
                periodBeginRate = periodBeginDiff.multiply(periodOutputQty);
            }
            constantMatrix[index++] = (crossPeriodRate.subtract(periodInputRate)).subtract(periodBeginRate);
        }
        // Compaction keeps the remaining entries in their original order. When nothing was
        // skipped, the original array is returned as it is.
        int finalDmCount = matrixCount - noOutPutIndex.size();
        BigDecimal[] tempConstantMatrix = new BigDecimal[finalDmCount];
        int finalindex = 0;
        if(!noOutPutIndex.isEmpty()){
            for(int i = 0; i < matrixCount; i++){
                if(!noOutPutIndex.contains(i)){
                    tempConstantMatrix[finalindex++] = constantMatrix[i];
                }
            }
            constantMatrix = tempConstantMatrix;
        }

        //----------------------------打印常量系数
        StringBuilder constantMatrixStr = new StringBuilder();
        constantMatrixStr.append(logTag).append("_DiffRateCalcService_setConstantMatrix_常量系数：").append(diffType).append("@").append(balanceDmDataKey).append(":");
        for (BigDecimal value : constantMatrix) {
            constantMatrixStr.append(value).append("\n");
        }
        DiffAllocHelper.writeLog(logger, constantMatrixStr.toString());
        return constantMatrix;
    }

    /**
     * 2.2.2	生成变量系数A
     * 变量系数=（互转数量x本期发出数量）-（非固定发出数量x收入总数量）-（转出数量x收入总数量）
     * 本期无发出的维度不参与方程组
     */
    private BigDecimal[][] setVariableMatrix(String diffType, String balanceDmDataKey, List<String> balanceDmDataValue, Long logTag) {
        int matrixCount = balanceDmDataValue.size();
        // Row i is dimension i of the group, and column j is its relation to dimension j. Rows and
        // columns of dimensions without output are removed at the end.
        BigDecimal[][] variableMatrix = new BigDecimal[matrixCount][matrixCount];

        List<Integer> noOutPutIndex = new ArrayList<>(16);
        for (int index = 0; index < balanceDmDataValue.size(); index++) {
            // secdIndex counts columns and never skips one, so each filled row has matrixCount
            // entries before compaction.
            int secdIndex = 0;

            String firsDmKey = balanceDmDataValue.get(index);
            StringBuilder firsDmKeySb = new StringBuilder();
            String[] firsDmKeys = firsDmKey.split("@");
            //去掉最后两段
            for (int i = 0; i < firsDmKeys.length - 2; i++) {
                firsDmKeySb.append(firsDmKeys[i]);
                firsDmKeySb.append("@");
            }
            String firsDmKeyStr = firsDmKeySb.substring(0, firsDmKeySb.length() - 1);
            //互转数据
            Map<String, BigDecimal> transInDataMap = transInQtyWithDmMap.get("IN#" + firsDmKeyStr);
            DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setVariableMatrix_transInDataMap是否为空：" + (transInDataMap == null));
            Map<String, BigDecimal> transOutDataMap = transInQtyWithDmMap.get("OUT#" + firsDmKeyStr);
            DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setVariableMatrix_transOutDataMap是否为空：" + (transOutDataMap == null));

            // 【收入总数量】
            BigDecimal inputQty = periodIntputQtyMap.get(firsDmKeyStr);
            DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setVariableMatrix_收入总数量" + firsDmKeyStr + ":" + inputQty);
            // 【发出总数量】
            BigDecimal periodOutputQty = periodOutputQtyMap.get(firsDmKeyStr);
            DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setVariableMatrix_发出总数量" + firsDmKeyStr + ":" + periodOutputQty);
            // A missing input quantity becomes zero. That zeroes the inflow term through its guard
            // and the two subtracted terms through multiplication, so the whole row is zero.
            if (inputQty == null) {
                inputQty = BigDecimal.ZERO;
            }
            if (periodOutputQty == null) {
                // The row keeps its null entries and is dropped during compaction.
                noOutPutIndex.add(index);
                continue;
            }

            for (String value : balanceDmDataValue) {
                String[] secDmKeys = value.split("@");
                StringBuilder secDmKeySb = new StringBuilder();
                for (int i = 0; i < secDmKeys.length - 2; i++) {
                    secDmKeySb.append(secDmKeys[i]);
                    secDmKeySb.append("@");
                }
                String secDmKeyStr = secDmKeySb.substring(0, secDmKeySb.length() - 1);

                BigDecimal transQty = BigDecimal.ZERO;
                // The inflow quantity is read from the row's IN# map under the column's truncated
                // key. A pair that is absent counts as zero.
                if (transInDataMap != null && transInDataMap.containsKey(secDmKeyStr)) {
                    transQty = transInDataMap.get(secDmKeyStr);
                }
                DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setVariableMatrix_互转数量" + firsDmKeyStr + "—>" + secDmKeyStr + ":" + transQty);
                // 【发出总数量】-【固定发出数量】
                BigDecimal periodOutputQtyNoCross = BigDecimal.ZERO;
                BigDecimal transOutQty = BigDecimal.ZERO;
                // The non-fixed output term goes only to columns whose truncated key equals the
                // row's, which is the diagonal when keys differ. Non-fixed output is output minus
                // fixed output, with a missing fixed quantity read as zero.
                if (secDmKeyStr.equals(firsDmKeyStr) && periodOutputQtyMap.get(secDmKeyStr) != null) {
                    //非固定发出数量=发出总数量-固定发出数量
                    BigDecimal fixedOutQty = periodFixedOutputQtyMap.get(secDmKeyStr);
                    DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setVariableMatrix_固定出数量" + firsDmKeyStr + "—>" + secDmKeyStr + ":" + fixedOutQty);
                    periodOutputQtyNoCross = periodOutputQtyMap.get(secDmKeyStr).subtract(fixedOutQty == null ? BigDecimal.ZERO : fixedOutQty);
                }
                // The transfer-out quantity comes from the row's OUT# map under the column's key,
                // defaulting to zero.
                if (transOutDataMap != null) {
                    if (transOutDataMap.get(secDmKeyStr) != null) {
                        transOutQty = transOutDataMap.get(secDmKeyStr);
                        DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setVariableMatrix_第二维度转出出数量" + firsDmKeyStr + "—>" + secDmKeyStr + ":" + transOutQty);
                    }
                }

                DiffAllocHelper.writeLog(logger, logTag + "_DiffRateCalcService_setVariableMatrix_本期发出（不含跨期）" + firsDmKeyStr + "—>" + secDmKeyStr + ":" + periodOutputQtyNoCross);

                // 1.2.3.1	互转数量x本期发出数量
                BigDecimal inDiffRate = BigDecimal.ZERO;
                // Worked example: input 100, output 80, fixed 20 on the diagonal, IN# quantity 10
                // and OUT# quantity 5 give 10x80 - (80-20)x100 - 5x100 = 800 - 6000 - 500 = -5700.
                if (inputQty != null && BigDecimal.ZERO.compareTo(inputQty) != 0) {
                    inDiffRate = transQty.multiply(periodOutputQty);
                }

                // 1.2.3.2	非固定发出数量x收入总数量
                BigDecimal outDiffRate = BigDecimal.ZERO;
                // 1.2.3.3	转出数量x收入总数量
                BigDecimal transOutRate = BigDecimal.ZERO;
                // With zero output the subtracted terms stay zero and the inflow term is transQty
                // x 0, so the whole row is zero.
                if (BigDecimal.ZERO.compareTo(periodOutputQty) != 0) {
                    outDiffRate = periodOutputQtyNoCross.multiply(inputQty);
                    transOutRate = transOutQty.multiply(inputQty);
                }
                variableMatrix[index][secdIndex++] = inDiffRate.subtract(outDiffRate).subtract(transOutRate);
            }
        }
        int finalDmCount = matrixCount - noOutPutIndex.size();
        // Skipped rows are removed first into tempVariableMatrix. Each kept row is then copied
        // without the skipped columns into a new finalDmCount x finalDmCount matrix, so A is
        // square and the same size as b.
        BigDecimal[][] tempVariableMatrix = new BigDecimal[finalDmCount][matrixCount];
        BigDecimal[][] finalVariableMatrix = new BigDecimal[finalDmCount][finalDmCount];
        int tempindex = 0;
        if(!noOutPutIndex.isEmpty()){
            for(int i = 0; i < matrixCount; i++){
                if(!noOutPutIndex.contains(i)){
                    // Kept rows are shared with variableMatrix, not copied; only the column pass
                    // builds new arrays.
                    tempVariableMatrix[tempindex++] = variableMatrix[i];
                }
            }
            for(int i = 0; i < finalDmCount; i++){
                tempindex = 0;
                for(int j = 0; j < matrixCount; j++){
                    if(!noOutPutIndex.contains(j)){
                        finalVariableMatrix[i][tempindex++] = tempVariableMatrix[i][j];
                    }
                }
            }
            variableMatrix = finalVariableMatrix;
        }

        //----------------------------打印变量系数
        StringBuilder variableMatrixStr = new StringBuilder();
        // One line per row, entries separated by commas, prefixed with the log tag and type@group
        // key.
        variableMatrixStr.append(logTag).append("DiffRateCalcService_变量系数：").append(diffType).append("@").append(balanceDmDataKey).append(":");
        for (BigDecimal[] values : variableMatrix) {
            for (BigDecimal value : values) {
                variableMatrixStr.append(value).append(",");
            }
            variableMatrixStr.append("\n");
        }
        DiffAllocHelper.writeLog(logger, variableMatrixStr.toString());
        return variableMatrix;
    }

    /**
     * Delegates to CommonUtils.getSHA256Base64Str. resolve uses it to form the dimension part of
     * each result key.
     */
    private String getDomainStr(String value) {
        return CommonUtils.getSHA256Base64Str(value);
    }

    /**
     * The getters return the loaded fields themselves. A caller that changes a returned map also
     * changes what later calcRate calls read.
     */
    public Map<String, BigDecimal> getPeriodOutputQtyMap() {
        return periodOutputQtyMap;
    }

    public Map<String, BigDecimal> getPeriodFixedOutputQtyMap() {
        return periodFixedOutputQtyMap;
    }

    public Map<String, Map<String, BigDecimal>> getTransInQtyWithDmMap() {
        return transInQtyWithDmMap;
    }

    /**
     * Input quantities keyed by truncated dimension. A missing entry is read as zero in both
     * matrices.
     */
    public Map<String, BigDecimal> getPeriodIntputQtyMap() {
        return periodIntputQtyMap;
    }

    public Map<String, BigDecimal> getPeriodInputDiffMap() {
        return periodInputDiffMap;
    }

    public Map<String, BigDecimal> getPeriodBeginDiffMap() {
        return periodBeginDiffMap;
    }

    /**
     * Cross-month output differences keyed by type@full dimension, the key setConstantMatrix uses
     * for them.
     */
    public Map<String, BigDecimal> getCrossPeriodOutputDiffMap() {
        return crossPeriodOutputDiffMap;
    }
}
