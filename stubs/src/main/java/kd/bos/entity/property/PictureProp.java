// Stand-in for the platform: a picture field (stored as the picture's url or resource id).
package kd.bos.entity.property;

public class PictureProp extends FieldProp {

    public PictureProp(String name) {
        super(name, String.class);
    }
}
