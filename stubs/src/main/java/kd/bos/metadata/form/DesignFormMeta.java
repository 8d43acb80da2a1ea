// Stand-in for the platform: the stored row of a form's design metadata (table t_meta_formdesign).
package kd.bos.metadata.form;

public class DesignFormMeta {
}
