-- 示例数据：成本账簿1，期间202612，按物料分配差异。
-- 物料101发出4件转入物料102（互转），物料102的分录16为跨期发出，物料103本期无发出，
-- 物料104只有发出没有收入（方程组奇异）；期间202611的单据不参与计算。
insert into t_cal_costrecord values (1, 1, 202612), (2, 1, 202612), (3, 1, 202611);
insert into t_cal_costrecordentry (fentryid, fid, fcalorg, fcostaccount, fmaterial, fdirection, fqty, fsrcentryid) values
    (11, 1, 1, 1, 101, 'I', 10, null), (12, 2, 1, 1, 101, 'O', 4, null), (13, 2, 1, 1, 101, 'O', 6, null),
    (14, 1, 1, 1, 102, 'I', 4, 12), (15, 1, 1, 1, 102, 'I', 6, null), (16, 2, 1, 1, 102, 'O', 5, null),
    (17, 2, 1, 1, 102, 'O', 5, null), (18, 1, 1, 1, 103, 'I', 3, null), (19, 2, 1, 1, 104, 'O', 2, null),
    (20, 3, 1, 1, 101, 'O', 7, null);
insert into t_cal_costrecorddetail (fentryid, fcostelement, fcostsubelement, fdiff_g, fdiff_h) values
    (11, 1, 11, 50, 0), (11, 1, 12, 0, 20), (15, 1, 11, 21, 0), (15, 1, 12, 0, 12),
    (16, 1, 11, 20, 0), (16, 1, 12, 0, 5), (18, 1, 11, 9, 0), (20, 1, 11, 70, 0);
insert into t_cal_balance (fperiod, fcalorg, fcostaccount, fmaterial, fcostelement, fcostsubelement, fdiff_g, fdiff_h) values
    (202612, 1, 1, 101, 1, 11, 30, 0), (202612, 1, 1, 101, 1, 12, 0, 12), (202612, 1, 1, 102, 1, 11, 0, 0),
    (202612, 1, 1, 102, 1, 12, 0, 0), (202612, 1, 1, 103, 1, 11, 7, 0), (202612, 1, 1, 104, 1, 13, 10, 0);
