/*
 * Static helpers that read print-related switches. Template organization isolation comes from a
 * tenant-prefixed JVM system property. A maximum file count comes from custom system parameters,
 * defaulting to 100. A business-type extension flag evicts cached metadata whenever its value
 * changes.
 */
package kd.bos.print.business.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;

import org.apache.commons.lang.ObjectUtils;

public class PrintParamUtils {
    //默认单据编号最大生成文件数量
    private final static int MAX_BILLNO_CREATE_FILE_NUM = 100;
    /**
     * Holds the flag value seen by the last isOpenBizTypeExt call. It is static and shared by all
     * callers, and starts as false.
     */
    private static boolean BOS_PRINT_BIZTYPE_EXT = false;

    /**
     * 获取是否启用打印模板组织隔离
     */
    public static boolean isTemplateOrgIsolated() {
        String suffix = "printtpl.org.enable";
        String tenantId = RequestContext.get().getTenantId();
        // The property key is the tenant id joined to "printtpl.org.enable" with an underscore. A
        // missing property counts as false.
        String value = System.getProperty(tenantId + "_" + suffix, "false");
        return Boolean.parseBoolean(value);
    }

    //单据编号最大生成文件数量
    public static int getMaxBillNoCreateFileNum() {
        Map<String, String> customParam = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        String maxZipFileNum = customParam.get("MAX_BILLNO_CREATE_FILE_NUM");
        // A value that passes the numeric check but does not fit in an int makes parseInt throw,
        // and the default of 100 is returned instead.
        if (StringUtils.isNumeric(maxZipFileNum)) {
            try {
                return Integer.parseInt(maxZipFileNum);
            } catch (Exception e) {
                return MAX_BILLNO_CREATE_FILE_NUM;
            }
        }
        return MAX_BILLNO_CREATE_FILE_NUM;
    }

    public static boolean isOpenBizTypeExt() {
        CustomParam customParam = new CustomParam();
        customParam.setGroupNumber("kd_svc_customerparam");
        Set<String> set = new HashSet<>();
        set.add("BOS_PRINT_BIZTYPE_EXT");
        customParam.setSearchKeySet(set);
        Map<String, String> parameterMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String bizTypeExt = parameterMap.getOrDefault("BOS_PRINT_BIZTYPE_EXT", "false");
        // When the stored flag differs from the last value seen, the local type cache of
        // bos_manageprinttpl is dropped. For example, last false and now "true" evicts the cache
        // and then remembers true. Any text other than "true" reads as false.
        if (!ObjectUtils.equals(Boolean.valueOf(bizTypeExt), BOS_PRINT_BIZTYPE_EXT)) {
            EntityMetadataCache.removeDataEntityTypeLocalCache("bos_manageprinttpl");
        }
        BOS_PRINT_BIZTYPE_EXT = Boolean.parseBoolean(bizTypeExt);
        return BOS_PRINT_BIZTYPE_EXT;
    }
}
