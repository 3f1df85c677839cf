/*
 * Writes the final adjustment amount, thirteen difference columns and subentry value back to
 * t_cal_stdcostdiffentry, keyed by entry id, from each group of rows. reduce first collects one
 * parameter array per row along with the cost account ids and the earliest and latest bookdate. It
 * then sets a sharding hint on t_cal_stdcostdiff for that account set and date range and runs the
 * update in batches of 1000. Each batch runs in its own new transaction, and nothing is emitted to
 * the collector.
 */
package kd.fi.calx.algox.diff.function;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.RowX;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.fi.calx.algox.diff.DiffAllocParamter;

/**
 * @description: 调差值更新单据的尾差金额数据到分录表
 */
public class UpdateTotalTailDiffFunction extends DealBaseFunction {
  protected static Log log = LogFactory.getLog(UpdateTotalTailDiffFunction.class);
  /**
   * Placeholder order must match the Object[] built in reduce: adjustamt, the diff columns in
   * g,h,k,m,p,q,r,s,t,c,w,x,y order, subentry, then entryid.
   */
  private static final String UPDATE_STDDIFFENTRY =
      "update t_cal_stdcostdiffentry set fadjustamt=? , fdiff_g = ?, fdiff_h = ?, fdiff_k = ?, fdiff_m = ?, fdiff_p = ?, fdiff_q = ?, fdiff_r = ?, fdiff_s = ?, fdiff_t = ?, fdiff_c = ?, fdiff_w = ?, fdiff_x = ?, fdiff_y = ?, fsubentryentity = ? where fentryid = ?";
  private static final int BATCH_SIZE = 1000;

  public UpdateTotalTailDiffFunction(
      RowMeta rowMeta, DiffAllocParamter allocParam, RowMeta resultRowMeta) {
    super(rowMeta, allocParam, null, resultRowMeta);
  }

  @Override
  public RowMeta getResultRowMeta() {
    // Builds a new three-column meta on each call.
    Field[] resultFields =
        new Field[] {
            new Field("stdcostdiffbillids", DataType.StringType),
            new Field("costadjustbillids", DataType.StringType),
            new Field("materialid", DataType.LongType)
        };
    return new RowMeta(resultFields);
  }

  @Override
  /** 更新分录的调整金额和差异数据 */
  public void reduce(Iterable<RowX> rows, Collector collector) {
    Iterator<RowX> it = rows.iterator();
    List<Object[]> updateParamslist = new ArrayList<>();
    Set<Long> costAccountIds = new HashSet<>();
    Date startDate = null;
    Date endDate = null;

    while (it.hasNext()) {
      RowX row = it.next();
      // entryid, costaccountid and bookdate are looked up by field name, while the amounts below
      // are read from fixed positions 4–18, so rowMeta must place them there.
      Long entryid = row.getLong(rowMeta.getFieldIndex("entryid"));
      costAccountIds.add(row.getLong(rowMeta.getFieldIndex("costaccountid")));
      Date bookdate = row.getDate(rowMeta.getFieldIndex("bookdate"));

      // Tracks the bookdate range; for example, rows dated the 3rd, 1st and 5th give start 1st and
      // end 5th.
      if (startDate == null || startDate.after(bookdate)) {
        startDate = bookdate;
      }
      if (endDate == null || endDate.before(bookdate)) {
        endDate = bookdate;
      }
      updateParamslist.add(
          new Object[] {
              row.getBigDecimal(17 /*adjustamt*/),
              row.getBigDecimal(4 /*g*/),
              row.getBigDecimal(5 /*h*/),
              row.getBigDecimal(6 /*k*/),
              row.getBigDecimal(7 /*m*/),
              row.getBigDecimal(8 /*p*/),
              row.getBigDecimal(9 /*q*/),
              row.getBigDecimal(10 /*r*/),
              row.getBigDecimal(11 /*s*/),
              row.getBigDecimal(12 /*t*/),
              row.getBigDecimal(13 /*c*/),
              row.getBigDecimal(14 /*w*/),
              row.getBigDecimal(15 /*x*/),
              row.getBigDecimal(16 /*y*/),
              row.getString(18),
              entryid
          });
    }
    DBRoute route = new DBRoute("cal");
    // The hint confines the update to shards matching the collected cost accounts and the
    // [startDate, endDate] bookdate range.
    try (ShardingHintContext ctx =
        ShardingHintContext.create(
            "t_cal_stdcostdiff",
            new ShardingHintContext.ShardingHintCondition[] {
                new ShardingHintContext.ShardingHintCondition("fcostaccount", FilterType.in_range, costAccountIds),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.ge, startDate),
                new ShardingHintContext.ShardingHintCondition("fbookdate", FilterType.le, endDate)})) {
      // The hint must be set before any batch runs, and it stays active until the try block closes
      // it after all batches.
      ctx.set();
      // For example, 2500 parameter rows run as batches of 1000, 1000 and 500.
      Lists.partition(updateParamslist, BATCH_SIZE).forEach(list -> {
        Long startTime = System.currentTimeMillis();
        try (TXHandle handler = TX.requiresNew()) {
          try {
            DB.executeBatch(route, UPDATE_STDDIFFENTRY, list);
          } catch (Throwable e) {
            log.error("UpdateTotalTailDiffFunction->recordUpdate_list Throwable erro", e);
            throw new KDBizException(e.getMessage());
          }
        }
        Long endTime = System.currentTimeMillis();
        // Elapsed time is reported in whole seconds, because the millisecond difference is divided
        // by 1000 as an integer.
        log.info("#################UpdateTotalTailDiffFunction—>更新stdcosDiffEntry分录：" + list.size()
            + "条,耗时" + (endTime - startTime) / 1000 + "秒");
        log.info("#################UpdateTotalTailDiffFunction—>更新stdcosDiffEntry分录当前批次耗时："
            + (endTime - startTime) / 1000 + "秒");
      });
    }
  }
}
