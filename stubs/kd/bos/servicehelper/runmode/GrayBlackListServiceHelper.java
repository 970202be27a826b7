// 平台类 kd.bos.servicehelper.runmode.GrayBlackListServiceHelper 的替身（stand-in）：
// 黑名单经 DB 存在替身自己的表 t_gray_blacklist 中（ftype 为 cloud、app 或 entity），与调用方同一事务。
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayAppBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayCloudBLInfo;
import kd.bos.metadata.devportal.grayblacklist.bean.GrayEntityBLInfo;

public class GrayBlackListServiceHelper {

    public static void saveCloudBlackListNoCheck(List<GrayCloudBLInfo> infos) {
        save("cloud", infos);
    }

    public static void saveAppBlackListNoCheck(List<GrayAppBLInfo> infos) {
        save("app", infos);
    }

    public static void saveEntityBlackListNoCheck(List<GrayEntityBLInfo> infos) {
        save("entity", infos);
    }

    /** 从黑名单中移除该类型的这些编号 */
    public static void deleteBlackListNoCheck(String type, List<String> numbers) {
        List<Object[]> params = new ArrayList<>(numbers.size());
        for (String number : numbers) {
            params.add(new Object[]{type, number});
        }
        DB.executeBatch(DBRoute.base, "delete from t_gray_blacklist where ftype = ? and fnumber = ?", params);
    }

    private static void save(String type, List<? extends GrayBLInfo> infos) {
        List<Object[]> params = new ArrayList<>(infos.size());
        for (GrayBLInfo info : infos) {
            String appNumber = info instanceof GrayEntityBLInfo ? ((GrayEntityBLInfo) info).getAppNumber() : null;
            params.add(new Object[]{type, info.getId(), info.getNumber(), info.getProduct(), appNumber});
        }
        DB.executeBatch(DBRoute.base,
                "insert into t_gray_blacklist (ftype,fid,fnumber,fproduct,fappnum) values (?,?,?,?,?)", params);
    }
}
