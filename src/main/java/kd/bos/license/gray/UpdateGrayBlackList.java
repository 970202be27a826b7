/*
 * Releases blacklist entries held by gray feature schemes. For the given scheme ids it reads the
 * cloud, app and entity numbers flagged fisblack='1' from the three scheme child tables. It then
 * asks GrayBlackListServiceHelper to delete each kind by number.
 */
package kd.bos.license.gray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.runmode.GrayBlackListServiceHelper;

/**
 * 灰度特性方案的黑名单更新
 */
public class UpdateGrayBlackList {

    /**
     * 从黑名单中移除这些灰度特性方案标为黑名单（fisblack='1'）的云、应用、功能点
     * @param featureIds 灰度特性方案id
     */
    public void deleteBlackListByFeatureIds(List<Object> featureIds) {
        // One placeholder per id, e.g. three ids give ?,?,? so ids are bound as parameters; the
        // same params array serves all three queries.
        String in = String.join(",", Collections.nCopies(featureIds.size(), "?"));
        Object[] params = featureIds.toArray();
        GrayBlackListServiceHelper.deleteBlackListNoCheck("cloud",
                queryBlackNumbers("select fcloudnum from t_lic_grayfeatschecld", in, params));
        GrayBlackListServiceHelper.deleteBlackListNoCheck("app",
                queryBlackNumbers("select fappnum from t_lic_grayfeatscheapp", in, params));
        GrayBlackListServiceHelper.deleteBlackListNoCheck("entity",
                queryBlackNumbers("select fentitynum from t_lic_grayfeatscheobj", in, params));
    }

    /**
     * Appends the black flag and id filter to the given select; only column 1 is read, so the
     * select must name just the number column.
     */
    private static List<String> queryBlackNumbers(String select, String in, Object[] params) {
        return DB.query(DBRoute.basedata, select + " where fisblack = '1' and fid in (" + in + ")", params,
                resultSet -> {
                    List<String> numbers = new ArrayList<>();
                    while (resultSet.next()) {
                        numbers.add(resultSet.getString(1));
                    }
                    return numbers;
                });
    }
}
