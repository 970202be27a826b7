-- 平台灰度黑名单替身（GrayBlackListServiceHelper）自己的表
create table if not exists t_gray_blacklist (ftype varchar(10), fid varchar(100), fnumber varchar(100), fproduct int, fappnum varchar(100));
