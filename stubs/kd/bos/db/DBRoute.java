// 平台类 kd.bos.db.DBRoute 的替身（stand-in）：各路由都到替身 DB 的同一个数据库。
package kd.bos.db;

public enum DBRoute {
    basedata, base
}
