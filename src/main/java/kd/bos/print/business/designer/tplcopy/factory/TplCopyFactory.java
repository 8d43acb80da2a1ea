/*
 * Picks a template copy builder from form values: it reads the source template and the target
 * business entity, loads the source print metadata and turns it into a map, then compares entity
 * ids and, if they differ, model types. Same entity gives a plain copy, compatible model types a
 * save-as builder, and other types a builder that takes the clean-all path. Any missing input or
 * failed lookup makes it return null. One static PrintTplService is shared by every save-as
 * builder it creates.
 */
package kd.bos.print.business.designer.tplcopy.factory;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.designer.tplcopy.builder.ITplCopyBuilder;
import kd.bos.print.business.designer.tplcopy.builder.impl.TplCopyBuilder;
import kd.bos.print.business.designer.tplcopy.builder.impl.TplSaveAsBuilder;
import kd.bos.print.business.designer.tplcopy.builder.impl.TplSaveAsCleanAllBuilder;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.utils.OldPrintTemplateUtil;

/**
 * 根据原模板所属实体与目标实体选择构建器：
 *  同一实体：TplCopyBuilder
 *  模型类型相同，或为BillFormModel与BaseFormModel的组合：TplSaveAsBuilder
 *  其他：TplSaveAsCleanAllBuilder
 */
public class TplCopyFactory {

    private static final Log logger = LogFactory.getLog(TplCopyFactory.class);
    private static final String KEY_ORI_TPL = "oritpl";
    private static final String BIZ_ENTITY = "bizentity";
    private static final String ID = "id";
    protected static final String KEY_NUMBER = "number";
    protected static final String KEY_NAME = "name";
    protected static final String MODEL_TYPE = "modeltype";
    /**
     * Created once with the class and passed to every save-as builder, so all of them share this
     * instance.
     */
    private static final AbstractTplService tplService = new PrintTplService();

    /**
     * 获取并检查对应的builder
     */
    @SuppressWarnings("deprecation")
	public static ITplCopyBuilder getBuilder(IDataModel dataModel, IFormView formView) {
        // Null is the "no builder" signal here and in every later early return, so callers must
        // check for it.
        if (null == dataModel || null == formView) {
            return null;
        }
        DynamicObject oriTplObj = ((DynamicObject) dataModel.getValue(KEY_ORI_TPL));
        DynamicObject bizEntityObj = ((DynamicObject) dataModel.getValue(BIZ_ENTITY));
        if (null == oriTplObj || null == bizEntityObj) {
            return null;
        }

        // 界面输入的编码和名称
        String keyNumber = (String) dataModel.getValue(KEY_NUMBER);
        OrmLocaleValue tplNameOLV = (OrmLocaleValue) dataModel.getValue(KEY_NAME);

        String oriTplId = oriTplObj.getString(ID);
        PrintMetadata oriPrintMetadata = PrintMetadataUtil.getPrintMetadata(oriTplId);
        if (null == oriPrintMetadata) {
            return null;
        }
        // The metadata is serialised to its JSON string and read back as a plain Map; a null
        // result stops the copy.
        Map oriTplMetedata = SerializationUtils.fromJsonString(oriPrintMetadata.toString(), Map.class);
        if (null == oriTplMetedata) {
            return null;
        }
        String oriFormId = oriPrintMetadata.getFormId();
        String oriEntityId = oriPrintMetadata.getEntityId();
        // 1.检查是否于源单据一致
        String seleFormNumber = bizEntityObj.getString(KEY_NUMBER);
        String seleFormName = bizEntityObj.getString(KEY_NAME);
        // The target entity id is looked up from the selected entity's number so it can be
        // compared with the source template's entity id.
        String seleEntityId = MetadataDao.getIdByNumber(seleFormNumber, MetaCategory.Entity);
        if (StringUtils.equals(oriEntityId, seleEntityId)) {
            // Same entity: the source map is reused unchanged and the entered number and name are
            // not passed on.
            return new TplCopyBuilder(oriTplMetedata);
        } else {
            // 2.检查是否于源单据为同类型
            String oriModelType = getModelType(oriEntityId);
            String seleModelType = getModelType(seleEntityId);
            // If either model type cannot be found, no fallback builder is chosen and null is
            // returned.
            if (StringUtils.isEmpty(oriModelType) || StringUtils.isEmpty(seleModelType)) {
                return null;
            }
            // Equal model types are compatible, and so is the pair BillFormModel and BaseFormModel
            // in either order; e.g. source BillFormModel with target BaseFormModel gets
            // TplSaveAsBuilder, while any other mismatch gets TplSaveAsCleanAllBuilder.
            if (StringUtils.equals(oriModelType, seleModelType)
                    || ("BillFormModel".equals(oriModelType) && "BaseFormModel".equals(seleModelType))
                    || ("BillFormModel".equals(seleModelType) && "BaseFormModel".equals(oriModelType))) {
                return new TplSaveAsBuilder(tplService, oriEntityId, seleEntityId, oriFormId, seleFormNumber,
                        seleFormName, oriPrintMetadata, keyNumber, tplNameOLV);
            } else {
                return new TplSaveAsCleanAllBuilder(tplService, oriEntityId, seleEntityId, oriFormId, seleFormNumber,
                        seleFormName, oriPrintMetadata, keyNumber, tplNameOLV);
            }
        }
    }

    /**
     * 根据entityId查出modeltype
     */
    @SuppressWarnings("deprecation")
	private static String getModelType(String entityId) {
        // A one-element "in" filter on id is used, and loadFromCache returns only the id, number
        // and modeltype fields.
        QFilter qFilter = new QFilter(ID, "in", Collections.singletonList(entityId));
        Map<Object, DynamicObject> bosFormmeta =
                OldPrintTemplateUtil.loadFromCache("id, number, modeltype", new QFilter[] {qFilter});
        if (null == bosFormmeta) {
            return null;
        }
        // The result map is keyed by id, so the entity id string itself is used as the lookup key.
        DynamicObject dynamicObject = bosFormmeta.get(entityId);
        if (null == dynamicObject) {
            return null;
        }
        String modelType = ((String) dynamicObject.get(MODEL_TYPE));
        // An empty model type is reported as null, the same as a missing record.
        if (StringUtils.isEmpty(modelType)) {
            return null;
        }
        return modelType;
    }
}
