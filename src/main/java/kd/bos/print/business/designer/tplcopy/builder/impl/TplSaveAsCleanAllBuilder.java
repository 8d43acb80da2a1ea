/*
 * Reuses the whole of TplSaveAsBuilder.build with matchDataSource always null, so only
 * system-field and unbound controls keep their settings when copying to an unrelated form.
 */
package kd.bos.print.business.designer.tplcopy.builder.impl;

import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.service.AbstractTplService;

/**
 * 打印模板元数据生成器（另存为:不同类型单据）
 * 清除所有非系统字段的绑定，从表整体删除，表格清除数据源及组合设置。
 */
public class TplSaveAsCleanAllBuilder extends TplSaveAsBuilder {

    public TplSaveAsCleanAllBuilder(AbstractTplService tplService, String oriEntityId, String seleEntityId,
                                    String oriFormId, String seleFormNumber, String seleFormName,
                                    PrintMetadata oriPrintMetadata, String keyNumber, OrmLocaleValue tplNameOLV) {
        super(tplService, oriEntityId, seleEntityId, oriFormId, seleFormNumber, seleFormName, oriPrintMetadata,
                keyNumber, tplNameOLV);
    }

    /**
     * Returning null even for relation and custom sources means every bound non-system control is
     * cleared and every bound grid is cleared or marked as a sub grid.
     */
    @Override
    protected String matchDataSource(String dataSource, String bindField) {
        return null;
    }
}
