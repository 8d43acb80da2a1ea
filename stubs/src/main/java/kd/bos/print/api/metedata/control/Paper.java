// Stand-in for the platform: the paper of a print template (key, name, size, background, economize flags).
package kd.bos.print.api.metedata.control;

public class Paper extends Control {

    private static final long serialVersionUID = 1L;

    public String getKey() {
        return getStr("key");
    }

    /** Resource id of the background image. */
    public String getBgImgRcId() {
        return getStr("bgImgRcId");
    }

    public boolean isHorizonEconomize() {
        return getBool("horizonEconomize");
    }

    public boolean isVerticalEconomize() {
        return getBool("verticalEconomize");
    }
}
