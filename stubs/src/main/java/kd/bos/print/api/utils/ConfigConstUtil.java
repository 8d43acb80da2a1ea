// Stand-in for the platform: print configuration switches, read from system properties the host sets.
package kd.bos.print.api.utils;

/**
 * 打印配置：print.showStackTrace（出错时原样抛出异常，默认 false）、print.useSimpleDs（使用简化数据源构建，默认 true）、
 * print.oldPrintClose（关闭旧版打印，默认 false）、print.tenantVersion（租户创建时的版本号，未设置时不是新租户）。
 */
public class ConfigConstUtil {

    private ConfigConstUtil() {
    }

    public static boolean isShowStackTrace() {
        return Boolean.parseBoolean(System.getProperty("print.showStackTrace", "false"));
    }

    public static boolean isUseSimpleDs() {
        return Boolean.parseBoolean(System.getProperty("print.useSimpleDs", "true"));
    }

    public static boolean isOldPrintClose() {
        return Boolean.parseBoolean(System.getProperty("print.oldPrintClose", "false"));
    }

    /** 租户是否创建于该版本或之后。 */
    public static boolean isNewTenantOfVersion(int version) {
        String tenantVersion = System.getProperty("print.tenantVersion");
        return tenantVersion != null && Integer.parseInt(tenantVersion.trim()) >= version;
    }
}
