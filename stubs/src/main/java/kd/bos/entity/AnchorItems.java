// Stand-in for the platform: one entry of an anchor control (caption and the key it scrolls to).
package kd.bos.entity;

public class AnchorItems {

    private String caption;

    private String target;

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setTarget(String target) {
        this.target = target;
    }
}
