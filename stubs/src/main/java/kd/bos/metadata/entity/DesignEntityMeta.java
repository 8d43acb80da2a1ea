// Stand-in for the platform: the stored row of an entity's design metadata (table t_meta_entitydesign).
package kd.bos.metadata.entity;

public class DesignEntityMeta {
}
