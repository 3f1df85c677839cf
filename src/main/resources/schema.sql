-- 核算差异分配表结构（H2）
create domain amount as decimal(23, 10) default 0 check (value is not null);

create table t_cal_dbparam (fkey varchar(50) primary key, fvalue varchar(50));
insert into t_cal_dbparam values ('QUERY_HEAD_ENTRY_SPILT', 'false');

create table t_cal_costrecord (fid bigint primary key, fcostaccount bigint, fperiod bigint);
-- fdirection: I 收入 / O 发出；fsrcentryid: 维度互转收入的来源发出分录
create table t_cal_costrecordentry (fentryid bigint primary key, fid bigint,
    fcalorg bigint, fcostaccount bigint, fmaterial bigint, fproject bigint, ftracknumber bigint, fassist bigint,
    fconfiguredcode bigint, flot varchar(50), fdirection char(1), fqty amount, fsrcentryid bigint);
create table t_cal_costrecorddetail (fentryid bigint, fcostelement bigint, fcostsubelement bigint,
    fdiff_g amount, fdiff_h amount, fdiff_k amount, fdiff_m amount, fdiff_p amount, fdiff_q amount, fdiff_r amount,
    fdiff_s amount, fdiff_t amount, fdiff_c amount, fdiff_x amount, fdiff_w amount, fdiff_y amount);
create table t_cal_balance (fperiod bigint,
    fcalorg bigint, fcostaccount bigint, fmaterial bigint, fproject bigint, ftracknumber bigint, fassist bigint,
    fconfiguredcode bigint, flot varchar(50), fcostelement bigint, fcostsubelement bigint,
    fdiff_g amount, fdiff_h amount, fdiff_k amount, fdiff_m amount, fdiff_p amount, fdiff_q amount, fdiff_r amount,
    fdiff_s amount, fdiff_t amount, fdiff_c amount, fdiff_x amount, fdiff_w amount, fdiff_y amount);

-- 标准成本差异单：单据头、分录、子分录（每张表的第一列为其主键）
create table t_cal_stdcostdiff (fid bigint primary key, fbillno varchar(50), fcalorg bigint, fcostaccount bigint,
    fcurrency bigint, fperiod bigint, fauditor bigint, fbookdate timestamp, fbizdate timestamp, fbillstatus char(1),
    fbiztype char(1), fcreatetype char(1), fisupdatecost boolean, fsrcsys char(1), fcreator bigint,
    fcreatetime timestamp, fauditdate timestamp, fcalstatus char(1), fbilltype bigint, fremark varchar(255));
create table t_cal_stdcostdiffentry (fentryid bigint primary key, fid bigint, fseq int,
    fcalorg bigint, fcostaccount bigint, fmaterial bigint, fproject bigint, ftracknumber bigint, fassist bigint,
    fconfiguredcode bigint, flot varchar(50), fstorageorgunit bigint, fbaseunit bigint, fecalstatus char(1),
    fadjustamt amount, finvtype bigint, fownertype varchar(50), fowner bigint, finvstatus bigint, fcalrange bigint,
    fcaldimension bigint, faccounttype char(1), fqueuetype varchar(10), fsignnum varchar(10), fentrystatus char(1),
    fwarehouse bigint, flocation bigint, fstocktype bigint, fsubentryentity varchar(255),
    fdiff_g amount, fdiff_h amount, fdiff_k amount, fdiff_m amount, fdiff_p amount, fdiff_q amount, fdiff_r amount,
    fdiff_s amount, fdiff_t amount, fdiff_c amount, fdiff_x amount, fdiff_w amount, fdiff_y amount);
create table t_cal_stdcostdiffsubentry (fdetailid bigint primary key, fentryid bigint,
    fcostelement bigint, fcostsubelement bigint, fcostelement_id bigint, fcostsubelement_id bigint, fsub_adjustamt amount,
    fddiff_g amount, fddiff_h amount, fddiff_k amount, fddiff_m amount, fddiff_p amount, fddiff_q amount, fddiff_r amount,
    fddiff_s amount, fddiff_t amount, fddiff_c amount, fddiff_x amount, fddiff_w amount, fddiff_y amount);
