// Stand-in for the platform: a file service over one in-memory store of bytes addressed by path/URL.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * 文件服务。所有文件按路径（或 URL）存放在一个内存库中；宿主用 upload 放入文件。
 */
public class FileService {

    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    FileService() {
    }

    /** 保存文件（同路径覆盖），返回路径。 */
    public String upload(String path, byte[] data) {
        files.put(path, data.clone());
        return path;
    }

    /** 整个文件读入内存的流；文件不存在时抛出下载失败异常。 */
    public InputStream getInputStream(String path) {
        byte[] data = path == null ? null : files.get(path);
        if (data == null) {
            throw new KDException(new IllegalArgumentException("file not found: " + path), BosErrorCode.downloadFailed);
        }
        return new ByteArrayInputStream(data);
    }

    public void delete(String path) {
        if (path != null) {
            files.remove(path);
        }
    }
}
