// Stand-in for the platform: grants the current user access to print resources (images of a template).
package kd.bos.svc.util.print;

import java.util.List;

public class PrintPermissionUtil {

    private PrintPermissionUtil() {
    }

    /** 允许当前用户读取这些打印资源。 */
    public static void setMetaRcPermission(List<String> resIds) {
    }
}
