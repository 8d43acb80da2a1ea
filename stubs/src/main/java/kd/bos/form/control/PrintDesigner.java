// Stand-in for the platform: the print designer control; the layout the client posted ({paper, pages, ...}).
package kd.bos.form.control;

import java.util.Map;

public class PrintDesigner extends Control {

    private Map<String, Object> content;

    /** The layout the client posted with the current request. */
    public Map<String, Object> getContent() {
        return content;
    }

    public void setContent(Map<String, Object> content) {
        this.content = content;
    }
}
