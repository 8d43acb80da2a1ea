// Stand-in for the platform: a geographic point field (stored as text).
package kd.bos.entity.property;


public class GeoPointProp extends FieldProp {

    public GeoPointProp(String name) {
        super(name, String.class);
    }
}
