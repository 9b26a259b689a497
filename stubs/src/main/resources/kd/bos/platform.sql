-- Stand-in of the platform: the tables the platform holds itself.
create sequence if not exists kd_id_seq start with 100000;
create table if not exists bos_user (id bigint primary key, name varchar(100));
create table if not exists bos_org (id bigint primary key, name varchar(100), ffirmname varchar(200), ftaxregnum varchar(50), fisscc varchar(1));
create table if not exists bd_currency (id bigint primary key, number varchar(20), name varchar(50), amtprecision int);
create table if not exists bos_attachment (id bigint primary key, name varchar(200), content varbinary);
-- the organisations each user is permitted on
create table if not exists perm_userorg (userid bigint, orgid bigint);
-- the mapping of this platform's ids to an external system's
create table if not exists sys_integration (systemid bigint, entity varchar(50), internalid varchar(50), externalid varchar(50));
