package kd.bos.print.business.designer;

/**
 * Kind of template: a print template of a form, or a template of the template library.
 */
public enum TplType {
    PrintTpl,
    PrintTplMetadata
}
