-- 本模块的表
create table if not exists bas_easconfig (id bigint primary key, ip varchar(100), port varchar(10), username varchar(50),
    password varchar(100), solution varchar(50), datacenter varchar(50), language varchar(10), dbtype varchar(10));
create table if not exists task_task (id bigint primary key, billid varchar(50), assignid varchar(50), multistate varchar(1),
    qualitysamplelibrary bigint, sourcetaskid varchar(20), sscid bigint, personid bigint, pooltype varchar(20), expirestate varchar(1));
create table if not exists task_taskhistory (id bigint primary key, billid varchar(50), sscid bigint, personid bigint,
    pooltype varchar(20), completetime timestamp, autoprocess varchar(1), coefficient decimal(10, 2), costwaittime decimal(18, 2));
create table if not exists task_ext_param (id bigint primary key, taskid bigint, extparam_tag varchar(4000), isstoredindb varchar(1));
create table if not exists taskhis_ext_param (id bigint primary key, taskid bigint, extparam_tag varchar(4000), isstoredindb varchar(1));
create table if not exists task_loan (id bigint primary key, applier bigint, sourcetype varchar(1), rateconvertmode int,
    rateprecision int, rate decimal(18, 6), number varchar(50), entryid varchar(50), currency bigint, cause varchar(200),
    easid varchar(50), amountbalance decimal(18, 2), expensetype varchar(50), billtype varchar(50));
-- EAS报销单（EASReimburseBillHandler）
create table if not exists eas_reimbursebill (id bigint primary key, billno varchar(50), costcompany bigint, opinion varchar(500));
