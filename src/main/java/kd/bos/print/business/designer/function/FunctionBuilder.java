package kd.bos.print.business.designer.function;

import java.util.List;

/**
 * One function category of the designer: its key, localized name and functions.
 */
public class FunctionBuilder {

    private final String key;

    private final String name;

    private final List<FunctionItem> items;

    public FunctionBuilder(String key, String name, List<FunctionItem> items) {
        this.key = key;
        this.name = name;
        this.items = items;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public List<FunctionItem> getItems() {
        return items;
    }
}
