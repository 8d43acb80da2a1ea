/*
 * Has the same fields as PrintMetaLangXml, and only its root element name differs, marking it as a
 * library template's language file.
 */
package kd.bos.print.business.metedata.bean;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Language file of a library template (.prtx).
 */
@XmlRootElement(name = "LibraryMetaLang")
public class LibraryMetaLangXml extends PrintMetaLangXml {

    public LibraryMetaLangXml() {
    }

    public LibraryMetaLangXml(String number, AbstractDesignMetadataL metaL) {
        super(number, metaL);
    }
}
