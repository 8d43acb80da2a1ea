package kd.bos.print.business.metedata.bean;

/**
 * A language row of a library template (table t_svc_printtpl_l).
 */
public class LibraryDesignMetadataL extends AbstractDesignMetadataL {
}
