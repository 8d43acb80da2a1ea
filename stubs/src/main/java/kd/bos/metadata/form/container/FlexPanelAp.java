// Stand-in for the platform: a flex panel of a form's design metadata.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.form.container.Container;
import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Container> {

    private Boolean lazyLoad;

    private String direction;

    private Boolean wrap;

    private String alignItems;

    private String justifyContent;

    private String alignContent;

    private Integer shrink;

    private Integer grow;

    private String overflow;

    private String operationKey;

    private String backColor;

    private Boolean shadow;

    private Boolean clickable;

    private String customeStyles;

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public void setShadow(boolean shadow) {
        this.shadow = shadow;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        put(map, "lazyLoad", lazyLoad);
        put(map, "direction", direction);
        put(map, "wrap", wrap);
        put(map, "alignItems", alignItems);
        put(map, "justifyContent", justifyContent);
        put(map, "alignContent", alignContent);
        put(map, "shrink", shrink);
        put(map, "grow", grow);
        put(map, "overflow", overflow);
        put(map, "operationKey", operationKey);
        put(map, "backColor", backColor);
        put(map, "shadow", shadow);
        put(map, "clickable", clickable);
        put(map, "cstyles", customeStyles);
        return map;
    }

    @Override
    protected Container createRuntimeControl() {
        Container container = new Container();
        container.setCustomeStyles(customeStyles);
        return container;
    }
}
