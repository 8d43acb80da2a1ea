// Stand-in for the platform: the print engine service.
package kd.bos.mservice.print;

import kd.bos.print.api.PrintWork;

public interface BosPrintService {

    /** 执行打印，返回打印任务 id。 */
    String doPrint(String taskId, PrintWork work);
}
