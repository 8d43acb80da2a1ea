// Stand-in for the platform: keeps print task results in memory and reads them by task id.
package kd.bos.svc.util.print;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class PrtTaskResultServiceHelper {

    private static final Map<String, PrtTaskResult> RESULTS = new ConcurrentHashMap<>();

    private PrtTaskResultServiceHelper() {
    }

    /** 打印引擎记录任务结果（同一任务 id 覆盖）。 */
    public static void saveResult(PrtTaskResult result) {
        RESULTS.put(result.getTaskId(), result);
    }

    /** 任务不存在时抛出异常。 */
    public static PrtTaskResult getPrtResult(String taskId) {
        return getPrtResult(taskId, true);
    }

    /** mustExist 为 false 时，任务不存在返回 null。 */
    public static PrtTaskResult getPrtResult(String taskId, boolean mustExist) {
        PrtTaskResult result = taskId == null ? null : RESULTS.get(taskId);
        if (result == null && mustExist) {
            throw new KDBizException("打印任务不存在：" + taskId);
        }
        return result;
    }
}
