// Stand-in for the platform: an element of design metadata (a form control or an entity item), named by its key.
package kd.bos.metadata;

public abstract class AbstractElement {

    public abstract String getKey();
}
