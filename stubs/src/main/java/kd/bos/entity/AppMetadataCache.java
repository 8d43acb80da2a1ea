// Stand-in for the platform: apps read from the dev-portal app rows (bos_devportal_bizapp); deployment from AclAdapter.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.svc.acl.AclAdapter;

public class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** 该编码的应用；没有时为 null。 */
    public static AppInfo getAppInfoByNumber(String number) {
        DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache("bos_devportal_bizapp", "id,number,name",
                new QFilter[]{new QFilter("number", "=", number)});
        if (app == null) {
            return null;
        }
        String id = app.getString("id");
        return new AppInfo(id, number, app.getString("name"), AclAdapter.getAclServiceLookup().hasDeployedAppId(id));
    }

    public static AppInfo getAppInfo(String appNumber) {
        return getAppInfoByNumber(appNumber);
    }
}
