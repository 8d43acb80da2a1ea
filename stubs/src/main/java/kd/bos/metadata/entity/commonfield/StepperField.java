// Stand-in for the platform: a stepper (number spinner) field of an entity's design metadata.
package kd.bos.metadata.entity.commonfield;

import kd.bos.metadata.entity.EntityItem;

public class StepperField extends EntityItem<Object> {
}
