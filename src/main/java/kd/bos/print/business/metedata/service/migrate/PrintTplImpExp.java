/*
 * Binds the shared template import and export to form print templates. It supplies PrintTplService
 * for storage, the printtpl folder, the XML classes for templates and language files, and the
 * table and metadata names. It also overrides fillRow to set the owning org.
 */
package kd.bos.print.business.metedata.service.migrate;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.IPrintBaseXml;
import kd.bos.print.business.metedata.bean.PrintMetaLangXml;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.metedata.service.PrintTplService;

/**
 * 打印模板导入导出
 */
public class PrintTplImpExp extends AbstractTplImpExp<PrintTplService, PrintTplMetaXml> {

    /**
     * One service per instance, returned by every getTplService call.
     */
    private final PrintTplService tplService = new PrintTplService();

    @Override
    protected PrintTplService getTplService() {
        return tplService;
    }

    @Override
    protected String getBaseDir() {
        return "printtpl";
    }

    @Override
    protected Class<? extends IPrintBaseXml> getTargetClass() {
        return PrintTplMetaXml.class;
    }

    @Override
    protected Class<?> getLangTargetClass() {
        // Needs a public (String, AbstractDesignMetadataL) constructor for the reflective build in
        // writeMetadataL.
        return PrintMetaLangXml.class;
    }

    @Override
    protected PrintTplMetaXml createTargetObj(AbstractDesignMetadata designMeta, List<TplResource> resources) {
        // Expects a DesignMetadata, the type PrintTplService creates.
        return new PrintTplMetaXml((DesignMetadata) designMeta, resources);
    }

    @Override
    protected IPrintBaseXml newInstance() {
        return new PrintTplMetaXml();
    }

    /**
     * 新模板属于当前组织，更新时保留原组织
     */
    @Override
    protected void fillRow(AbstractDesignMetadata meta, AbstractDesignMetadata oldMeta) {
        // The base fills the creator and modifier first. A new template then takes the org of the
        // current request, while an update keeps the stored template's org, so re-importing leaves
        // a template in its org. The org also goes into the management list row that
        // PrintTplService inserts after the save.
        super.fillRow(meta, oldMeta);
        ((DesignMetadata) meta).setOrg(oldMeta == null ? RequestContext.get().getOrgId() : ((DesignMetadata) oldMeta).getOrg());
    }

    @Override
    protected String getMetaTableName() {
        return "t_svc_printmeta_l";
    }

    @Override
    protected String getTableName() {
        // Must match the table of PrintTplService, because renumber searches this table for
        // clashing numbers.
        return "t_svc_printmeta";
    }

    @Override
    protected String getMetadataName() {
        return "bos_print_meta";
    }
}
