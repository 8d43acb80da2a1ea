// Stand-in for the platform: the per-language row of a form's design metadata (table t_meta_formdesign_l).
package kd.bos.metadata.form;

public class DesignFormMetaL {
}
