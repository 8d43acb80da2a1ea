package kd.bos.print.business.designer.function;

/**
 * One designer function: key, localized name, title (the signature shown) and text (the help).
 */
public class FunctionItem {

    private final String key;

    private final String name;

    private final String title;

    private final String text;

    public FunctionItem(String key, String name, String title, String text) {
        this.key = key;
        this.name = name;
        this.title = title;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
