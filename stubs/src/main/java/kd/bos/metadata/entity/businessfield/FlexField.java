// Stand-in for the platform: a flex (auxiliary attribute) field of an entity's design metadata.
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.EntityItem;

public class FlexField extends EntityItem<Object> {
}
