package kd.bos.print.business.metedata.bean;

/**
 * A language row of a print template (table t_svc_printmeta_l).
 */
public class DesignMetadataL extends AbstractDesignMetadataL {
}
