// Stand-in for the platform: a container control (child controls, controls added on the client, custom styles).
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;

public class Container extends Control {

    private final List<Control> items = new ArrayList<>();

    private String customeStyles;

    public List<Control> getItems() {
        return items;
    }

    /** Sends client configs of new child controls to the client. */
    public void addControls(List<Map<String, Object>> controls) {
        view.getService(IClientViewProxy.class).invokeControlMethod(key, "addControls", controls);
    }

    public String getCustomeStyles() {
        return customeStyles;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }
}
