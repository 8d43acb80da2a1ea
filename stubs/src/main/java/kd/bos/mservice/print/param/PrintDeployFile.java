// Stand-in for the platform: one print file to deploy (file name and XML text).
package kd.bos.mservice.print.param;

public class PrintDeployFile {

    private String fileName;
    private String content;

    public PrintDeployFile(String fileName, String content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContent() {
        return content;
    }
}
