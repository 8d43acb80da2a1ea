// Stand-in for the platform: the run-mode blacklist of clouds and apps, set by the host (empty by default).
package kd.bos.servicehelper.runmode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;

/**
 * 运行模式黑名单：被列入的云和应用不显示。没有黑名单时原样返回给定的过滤条件。
 */
public class RunModeServiceHelper {

    private static volatile Set<String> blackCloudIds = Set.of();
    private static volatile Set<String> blackAppIds = Set.of();

    private RunModeServiceHelper() {
    }

    /** 宿主设置黑名单（云 id、应用 id）。 */
    public static void setBlacklist(Collection<String> cloudIds, Collection<String> appIds) {
        blackCloudIds = Set.copyOf(cloudIds);
        blackAppIds = Set.copyOf(appIds);
    }

    public static boolean isBlackCloud(String cloudId) {
        return blackCloudIds.contains(cloudId);
    }

    public static boolean isBlackApp(String appId) {
        return blackAppIds.contains(appId);
    }

    /** 追加"应用不在黑名单"和"应用所属云不在黑名单"的条件。 */
    public static QFilter[] getAppAndCloudBlacklistFilters(QFilter[] filters, String appIdField, String cloudField) {
        return getCloudIdBlacklistFilters(append(filters, appIdField, blackAppIds), cloudField);
    }

    /** 追加"云不在黑名单"的条件。 */
    public static QFilter[] getCloudIdBlacklistFilters(QFilter[] filters, String idField) {
        return append(filters, idField, blackCloudIds);
    }

    private static QFilter[] append(QFilter[] filters, String field, Set<String> ids) {
        if (ids.isEmpty()) {
            return filters;
        }
        List<QFilter> all = filters == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(filters));
        all.add(new QFilter(field, "not in", new ArrayList<>(ids)));
        return all.toArray(new QFilter[0]);
    }
}
