// Stand-in for the platform: files were uploaded to (or removed from) an attachment panel.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private final Object[] urls;

    public UploadEvent(Object source, Object[] urls) {
        super(source);
        this.urls = urls;
    }

    /** Per file a map of its info ("url", "name", "size", ...). */
    public Object[] getUrls() {
        return urls;
    }
}
