/*
 * Writes UTF-8 text to disk, deletes a file or a whole directory tree, and packs a directory into
 * a zip archive placed beside it. zipFiles normalizes the directory path and creates the archive
 * in the directory's parent. It then hands the directory to the recursive zipFile, which walks
 * subdirectories and writes one deflated entry per regular file. Each entry is named relative to
 * the directory's parent, so the directory's own name is the first segment of every entry.
 * deleteFiles removes the working folders afterwards and only logs its failures.
 */
package kd.bos.print.business.metedata.service;

import com.alibaba.fastjson.JSONArray;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.svc.util.print.PrintFileUtil;

public class TplFileUtil {

    /**
     * Shared logger: deleteFiles and zipFile log some I/O failures here instead of passing them to
     * the caller.
     */
    private static final Log logger = LogFactory.getLog(TplFileUtil.class);

    /**
     * 将文本存储到指定路径，并且指定编码类型为UTF-8
     *
     * @param path 存储的完整路径
     * @param content 文本内容
     */
    public static void saveFile(String path, String content) {
        // Any failure while opening or writing the file, such as an unwritable path, is rethrown
        // as a business exception with the download-failed code; try-with-resources closes the
        // writer in both cases.
        try (OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                new FileOutputStream(path), StandardCharsets.UTF_8)){
            outputStreamWriter.write(content);
            // 将目前所有在内存的内容刷入
            outputStreamWriter.flush();
        } catch (Exception e) {
            throw new KDBizException(e, BosErrorCode.downloadFailed);
        }
    }

    /**
     * 删除指定文件或文件夹
     *
     * @param file
     *            删除对象
     */
    public static void deleteFiles(File file) {
        // Deletes depth-first, removing a directory's children before the directory itself,
        // because Files.delete fails on a non-empty directory. Any exception stops the walk where
        // it happens and is only logged, so part of the tree can remain.
        try {
            if (!file.isDirectory()) {
                Files.delete(file.toPath());
            } else if (file.isDirectory()) {
                File[] fileList = file.listFiles();
                for (int i = 0; i < fileList.length; i++) {
                    File delfile = fileList[i];
                    if (!delfile.isDirectory()) {
                        Files.delete(delfile.toPath());
                    } else if (delfile.isDirectory()) {
                        // The recursive call empties and removes the subdirectory, so after the
                        // loop the current directory is empty and can be deleted.
                        deleteFiles(fileList[i]);
                    }
                }
                Files.delete(file.toPath());
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }

    /**
     * 通过递归得到某一路径下所有的目录及其文件
     *
     * @param zipName 压缩包名称
     * @param zipDir 要压缩的文件所在路径
     * @return
     */
    public static String zipFiles(String zipName, String zipDir) {
        // Holds the root to compress; it stays empty when zipDir does not exist, and an archive
        // with no entries is still created.
        JSONArray files = new JSONArray();
        zipDir = PrintFileUtil.normalize(zipDir);
        File file = new File(zipDir);
        if (file.exists()) {
            files.add(zipDir);
        }
        // Keeps everything up to and including the last separator, so the archive lands in
        // zipDir's parent, outside the folder being walked. For example, zipDir "/w/1/tpl" with
        // zipName "tpl.zip" gives "/w/1/tpl.zip".
        String zipFilePath = zipDir.substring(0,zipDir.lastIndexOf(File.separator) + 1);
        zipFilePath = zipFilePath + zipName;
        Path customZipPath = Paths.get(zipFilePath);
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(customZipPath))){
            // 标识不需要携带的路径: entry names start at zipDir's own name in its canonical path
            zipFile(files, out, new File(zipDir).getCanonicalPath());
        } catch (IOException e) {
            // I/O failures while creating or filling the archive are wrapped unchecked and reach
            // the caller.
            throw new RuntimeException(e);
        }

        // Returns the archive's full path, which callers open to read the zip back.
        return zipFilePath;
    }

    /**
     * 递归压缩文件
     *
     * @param files
     *            文件列表
     * @param out
     *            zip压缩包输出流
     */
    private static void zipFile(JSONArray files,ZipOutputStream out,String metaDir){
        // Each element is a path string. A directory expands into a new list of its children's
        // canonical paths and recurses with the same stream and metaDir.
        for (int i = 0; i < files.size(); i++) {
            File file = new File((String) files.get(i));
            if (file.isDirectory()){
                JSONArray tempFiles = new JSONArray();
                File[] listFiles = file.listFiles();
                for (File tempFile : listFiles){
                    try {
                        // A child whose canonical path cannot be resolved is logged and left out
                        // of the archive.
                        tempFiles.add(tempFile.getCanonicalPath());
                    } catch (IOException e) {
                        logger.error(e);
                    }
                }
                zipFile(tempFiles,out,metaDir);
            } else {
                String path = null;
                try {
                    path = file.getCanonicalPath();
                } catch (IOException e) {
                    logger.error(e);
                }
                Path zipPath = Paths.get(path);
                int begin = -1;
                if (path == null) {
                    // 未取得路径
                } else if (path.startsWith(metaDir)) {
                    // The entry name starts just after metaDir's last separator, so it keeps
                    // metaDir's own name. With metaDir "/w/1/tpl", begin is 5, and
                    // "/w/1/tpl/a.prt" becomes "tpl/a.prt".
                    begin = metaDir.lastIndexOf(File.separator) + 1;
                }
                // Files whose canonical path is not under metaDir are not added to the archive.
                if (begin != -1 && path != null) {
                    path = path.substring(begin);
                    // Zip entry names use forward slashes, so Windows separators are converted.
                    if (path.contains("\\")){
                        path = path.replace('\\','/');
                    }
                    try (BufferedInputStream in = new BufferedInputStream(Files.newInputStream(zipPath))) {
                        // ZipEntry用于表示 zip 文件条目
                        // 我们需要对子文件夹及其文件进行压缩，所以需要带上一级目录的路径，作为压缩所需的相对路径
                        ZipEntry entry = new ZipEntry(path);
                        // 采用压缩算法（不设置可能导致解压时报错）
                        entry.setMethod(ZipEntry.DEFLATED);
                        // putNextEntry must come before the bytes are written; closeEntry after
                        // the copy ends this entry so the next file can start.
                        out.putNextEntry(entry);
                        // 读入需要下载的文件的内容，打包到zip文件
                        int n = 0;
                        // Copies in 1 KB chunks and writes only the n bytes actually read on each
                        // pass.
                        byte[] buf = new byte[1024];
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                        out.closeEntry();
                    } catch (Exception e) {
                        // A failure while reading a file aborts the whole archive, unlike
                        // path-resolution errors, which are only logged.
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }
}
