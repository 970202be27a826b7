-- 灰度许可控制的表，只含本模块SQL用到的列
create table if not exists t_lic_grayfeaturescheme (fid bigint, fnumber varchar(100), fname varchar(200), fdetailurl varchar(500), fintroduction varchar(2000), fminversion varchar(50));
create table if not exists t_lic_grayfeatschecld (fid bigint, fentryid bigint, fcloudid varchar(100), fcloudnum varchar(100), fproduct int, fisblack char(1));
create table if not exists t_lic_grayfeatscheapp (fid bigint, fentryid bigint, fappid varchar(100), fappnum varchar(100), fproduct int, fisblack char(1));
create table if not exists t_lic_grayfeatscheobj (fid bigint, fentryid bigint, fappid varchar(100), fappnum varchar(100), fentityid varchar(100), fentitynum varchar(100), fproduct int, fisblack char(1), fonsale char(1));
create table if not exists t_lic_grayfeature (fschemeid bigint, fbegindate timestamp, fenddate timestamp, fstatus varchar(10));
create table if not exists t_lic_license (fprodid varchar(100));
