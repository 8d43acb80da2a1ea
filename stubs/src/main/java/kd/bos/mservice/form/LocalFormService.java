// Stand-in for the platform: form services read from the form design table t_meta_formdesign.
package kd.bos.mservice.form;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class LocalFormService implements FormService {

    @Override
    public String getAppId(String formId) {
        return DB.query(DBRoute.meta, "select fbizappid from t_meta_formdesign where fnumber = ?", new Object[]{formId},
                rs -> rs.next() ? rs.getString(1) : null);
    }
}
