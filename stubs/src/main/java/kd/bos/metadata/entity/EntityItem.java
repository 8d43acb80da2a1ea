// Stand-in for the platform: a field of an entity's design metadata.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

/**
 * @param <T> the runtime property type
 */
public class EntityItem<T> extends AbstractElement {

    private String key;

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
