// Stand-in for the platform: an attachment field (stored as text).
package kd.bos.entity.property;


public class AttachmentProp extends FieldProp {

    public AttachmentProp(String name) {
        super(name, String.class);
    }
}
