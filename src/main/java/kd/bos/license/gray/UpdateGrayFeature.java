/*
 * Deletes gray feature schemes by id from the main table and its cloud, app and entity child
 * tables, all keyed by fid; each table gets one batch holding one single-id delete per id.
 */
package kd.bos.license.gray;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 灰度特性方案的更新
 */
public class UpdateGrayFeature {

    private static final String[] SCHEME_TABLES = {"t_lic_grayfeaturescheme", "t_lic_grayfeatschecld",
            "t_lic_grayfeatscheapp", "t_lic_grayfeatscheobj"};

    /**
     * 按方案id删除灰度特性方案主表及其云、应用、功能点子表
     * @param ids 灰度特性方案id
     */
    public void deleteGrayFeatureByIds(List<Object> ids) {
        List<Object[]> params = new ArrayList<>(ids.size());
        for (Object id : ids) {
            params.add(new Object[]{id});
        }
        for (String table : SCHEME_TABLES) {
            DB.executeBatch(DBRoute.basedata, "delete from " + table + " where fid = ?", params);
        }
    }
}
