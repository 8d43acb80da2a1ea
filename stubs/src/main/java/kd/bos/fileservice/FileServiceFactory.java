// Stand-in for the platform: the image and attachment file services, both over one in-memory store.
package kd.bos.fileservice;

public class FileServiceFactory {

    private static final FileService STORE = new FileService();

    private FileServiceFactory() {
    }

    public static FileService getImageFileService() {
        return STORE;
    }

    public static FileService getAttachmentFileService() {
        return STORE;
    }
}
