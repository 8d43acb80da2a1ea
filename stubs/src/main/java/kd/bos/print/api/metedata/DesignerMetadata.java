// Stand-in for the platform: a template as the designer shows it in one language, with the texts of all languages.
package kd.bos.print.api.metedata;

import java.util.Map;

public class DesignerMetadata {

    private final Map<String, Object> metadata;
    private final Map<String, LocaleValue> localeValueMap;

    /**
     * @param metadata       the template with every text in the shown language (pages, paper, ...)
     * @param localeValueMap every text of the template by its path, in all languages
     */
    public DesignerMetadata(Map<String, Object> metadata, Map<String, LocaleValue> localeValueMap) {
        this.metadata = metadata;
        this.localeValueMap = localeValueMap;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public Map<String, LocaleValue> getLocaleValueMap() {
        return localeValueMap;
    }
}
