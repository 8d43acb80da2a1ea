// Stand-in for the platform: a picture field of an entity's design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class PictureField extends EntityItem<Object> {
}
