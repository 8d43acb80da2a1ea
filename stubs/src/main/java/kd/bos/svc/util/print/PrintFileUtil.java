// Stand-in for the platform: print files in the in-memory file store, and local path normalizing.
package kd.bos.svc.util.print;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Paths;

import kd.bos.cache.CacheFactory;
import kd.bos.fileservice.FileServiceFactory;

public class PrintFileUtil {

    /** 打印临时文件的保存秒数。 */
    private static final int TEMP_TIMEOUT = 3600;

    private PrintFileUtil() {
    }

    /** 规范化本地路径：去掉 "."、".." 和多余的分隔符。 */
    public static String normalize(String path) {
        return Paths.get(path).normalize().toString();
    }

    /** 读取打印文件；各种存放方式都在同一文件库中。 */
    public static InputStream getFileInputStream(String path, String diskType) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(path);
    }

    /** 把流中的文件存为临时文件，返回下载 URL。 */
    public static String saveAsPrintTempUrl(InputStream in, String fileName, boolean inline) {
        try {
            byte[] data = in.readAllBytes();
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, data, TEMP_TIMEOUT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
