// Stand-in for the platform: an attachment panel (upload listeners).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {

    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The client uploaded files: every listener hears them. */
    public void upload(Object[] urls) {
        for (UploadListener listener : uploadListeners) {
            listener.upload(new UploadEvent(this, urls));
        }
    }

    /** The client removed files. */
    public void remove(Object[] urls) {
        for (UploadListener listener : uploadListeners) {
            listener.remove(new UploadEvent(this, urls));
        }
    }
}
