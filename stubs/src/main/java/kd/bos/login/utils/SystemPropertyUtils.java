// Stand-in for the platform: tenant-scoped system properties, read from JVM system properties.
package kd.bos.login.utils;

public class SystemPropertyUtils {

    private SystemPropertyUtils() {
    }

    /** 先取 "&lt;tenantId&gt;_&lt;key&gt;"，没有时取 key 本身；都没有时为 null。 */
    public static String getProptyByTenant(String key, String tenantId) {
        String value = System.getProperty(tenantId + "_" + key);
        return value != null ? value : System.getProperty(key);
    }
}
