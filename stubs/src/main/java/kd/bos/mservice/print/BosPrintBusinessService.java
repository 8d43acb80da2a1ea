// Stand-in for the platform: the print business service that the print module implements.
package kd.bos.mservice.print;

import kd.bos.print.api.metedata.PrintMetadata;

public interface BosPrintBusinessService<T> {

    /** 打印，返回打印任务 id。 */
    String doPrint(String taskId, T work);

    PrintMetadata getPrintMetadata(String tplId);
}
