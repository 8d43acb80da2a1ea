// Stand-in for the platform: a text print control.
package kd.bos.print.api.metedata.control;

public class Text extends BaseDsControl {

    private static final long serialVersionUID = 1L;

    public void setViewText(String viewText) {
        put("viewText", viewText);
    }
}
