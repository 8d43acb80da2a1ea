// Stand-in for the platform: temporary files kept in the in-memory file store, addressed by URL.
package kd.bos.cache;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;

/**
 * 临时文件缓存：文件存入内存文件库，返回可再读取的 URL。存活时间不做回收。
 */
public class TempFileCache {

    TempFileCache() {
    }

    /** 保存文件并返回 URL，例如 tempfile/download.do?id=…&amp;name=a.zip。 */
    public String saveAsUrl(String fileName, byte[] data, int timeoutSeconds) {
        String url = "tempfile/download.do?id=" + UUID.randomUUID().toString().replace("-", "")
                + "&name=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        return FileServiceFactory.getAttachmentFileService().upload(url, data);
    }

    public InputStream getInputStream(String url) {
        return FileServiceFactory.getAttachmentFileService().getInputStream(url);
    }
}
