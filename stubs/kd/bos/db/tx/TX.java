// 平台类 kd.bos.db.tx.TX 的替身（stand-in）：开启新的 JDBC 事务。
package kd.bos.db.tx;

public class TX {

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
