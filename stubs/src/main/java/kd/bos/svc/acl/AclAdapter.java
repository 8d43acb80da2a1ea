// Stand-in for the platform: which apps are deployed in this data center, set by the host (none by default).
package kd.bos.svc.acl;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AclAdapter {

    /** 部署查询。 */
    public static class AclServiceLookup {

        private final Set<String> deployedAppIds = ConcurrentHashMap.newKeySet();

        private AclServiceLookup() {
        }

        public boolean hasDeployedAppId(String appId) {
            return appId != null && deployedAppIds.contains(appId);
        }

        /** 宿主登记（deployed 为 true）或撤销已部署的应用。 */
        public void setDeployed(String appId, boolean deployed) {
            if (deployed) {
                deployedAppIds.add(appId);
            } else {
                deployedAppIds.remove(appId);
            }
        }
    }

    private static final AclServiceLookup LOOKUP = new AclServiceLookup();

    private AclAdapter() {
    }

    public static AclServiceLookup getAclServiceLookup() {
        return LOOKUP;
    }
}
