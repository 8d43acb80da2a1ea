// Stand-in for the platform: the result of a print task (its output files and where they are stored).
package kd.bos.svc.util.print;

import java.util.ArrayList;
import java.util.List;

public class PrtTaskResult {

    /** 一个输出文件。source "B" 表示业务打印生成的文件。 */
    public static class Attach {

        private final String attachId;
        private final String fileName;
        private final String filePath;
        private final String source;

        public Attach(String attachId, String fileName, String filePath, String source) {
            this.attachId = attachId;
            this.fileName = fileName;
            this.filePath = filePath;
            this.source = source;
        }

        public String getAttachId() {
            return attachId;
        }

        public String getFileName() {
            return fileName;
        }

        /** 文件在文件库中的路径。 */
        public String getFilePath() {
            return filePath;
        }

        public String getSource() {
            return source;
        }
    }

    private final String taskId;
    private final String diskType;
    private final List<Attach> attach = new ArrayList<>();

    public PrtTaskResult(String taskId, String diskType) {
        this.taskId = taskId;
        this.diskType = diskType;
    }

    public String getTaskId() {
        return taskId;
    }

    /** 存放方式："2" 为打印文件盘（PrintFileUtil），其他为附件文件服务。 */
    public String getDiskType() {
        return diskType;
    }

    public List<Attach> getAttach() {
        return attach;
    }
}
