// Stand-in for the platform: an anchor control (a list of entries that scroll to panels).
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {

    private boolean highlight;

    private final List<AnchorItems> items = new ArrayList<>();

    public void setHighlight(boolean highlight) {
        this.highlight = highlight;
    }

    public void addItems(List<AnchorItems> anchorItems) {
        items.addAll(anchorItems);
    }
}
