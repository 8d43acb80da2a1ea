// Stand-in for the platform: a control of a form's design metadata.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.metadata.AbstractElement;

/**
 * A design-time control ("ap"): its settings, the client config sent to the browser
 * ({@link #createControl()}) and the runtime control built from it ({@link #buildRuntimeControl()}).
 *
 * @param <T> the runtime control type
 */
public abstract class ControlAp<T extends Control> extends AbstractElement {

    private String key;

    private LocaleString name;

    private LocaleString width;

    private LocaleString height;

    private Style style;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    /**
     * The client config: type (class name without "Ap", lower case), id (the key in lower case, as
     * the client addresses controls), size and style when set; subclasses add their own settings.
     */
    public Map<String, Object> createControl() {
        Map<String, Object> map = new LinkedHashMap<>();
        String type = getClass().getSimpleName();
        map.put("type", (type.endsWith("Ap") ? type.substring(0, type.length() - 2) : type).toLowerCase());
        put(map, "id", key == null ? null : key.toLowerCase());
        put(map, "w", width);
        put(map, "h", height);
        if (style != null) {
            map.put("style", style.createControl());
        }
        return map;
    }

    /**
     * The runtime control of this ap, with its key.
     */
    public T buildRuntimeControl() {
        T control = createRuntimeControl();
        control.setKey(key);
        return control;
    }

    protected abstract T createRuntimeControl();

    protected static void put(Map<String, Object> map, String name, Object value) {
        if (value != null) {
            map.put(name, value);
        }
    }
}
