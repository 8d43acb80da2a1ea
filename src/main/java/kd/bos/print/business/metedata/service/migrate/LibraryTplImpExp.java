/*
 * Binds the shared template import and export to the template library. It supplies
 * LibraryTplService for storage, the folder name, the XML classes for templates and their language
 * files, and the table and metadata names. Each hook returns a fixed value or a new object.
 */
package kd.bos.print.business.metedata.service.migrate;

import java.util.List;

import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.IPrintBaseXml;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.bean.LibraryMetaLangXml;
import kd.bos.print.business.metedata.bean.LibraryMetaXml;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.metedata.service.LibraryTplService;

/**
 * 模板库模板导入导出
 */
public class LibraryTplImpExp extends AbstractTplImpExp<LibraryTplService, LibraryMetaXml> {

    /**
     * One service per instance, returned by every getTplService call.
     */
    private final LibraryTplService tplService = new LibraryTplService();

    @Override
    protected LibraryTplService getTplService() {
        return tplService;
    }

    @Override
    protected String getBaseDir() {
        return "printtpl_lbr";
    }

    @Override
    protected Class<? extends IPrintBaseXml> getTargetClass() {
        return LibraryMetaXml.class;
    }

    @Override
    protected Class<?> getLangTargetClass() {
        // Must have a public (String, AbstractDesignMetadataL) constructor, because writeMetadataL
        // builds it reflectively.
        return LibraryMetaLangXml.class;
    }

    @Override
    protected LibraryMetaXml createTargetObj(AbstractDesignMetadata designMeta, List<TplResource> resources) {
        // Expects a LibraryDesignMetadata, the type LibraryTplService creates.
        return new LibraryMetaXml((LibraryDesignMetadata) designMeta, resources);
    }

    @Override
    protected IPrintBaseXml newInstance() {
        return new LibraryMetaXml();
    }

    @Override
    protected String getMetaTableName() {
        // These names must match the tables of LibraryTplService; renumber queries getTableName
        // for clashing numbers.
        return "t_svc_printtpl_l";
    }

    @Override
    protected String getTableName() {
        return "t_svc_printtpl";
    }

    @Override
    protected String getMetadataName() {
        return "bos_printtpl_lbr";
    }
}
