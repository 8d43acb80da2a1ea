package kd.bos.print.business.metedata.bean;

import java.util.List;

/**
 * A template file (XML) of the import, export and deploy, with the language files that belong to it.
 */
public interface IPrintBaseXml {

    String getNumber();

    List<PrintMetaLangXml> getMetaLangList();

    void setMetaLangList(List<PrintMetaLangXml> metaLangList);
}
