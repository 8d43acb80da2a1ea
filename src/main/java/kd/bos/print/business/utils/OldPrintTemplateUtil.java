package kd.bos.print.business.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Old print templates, kept in the platform's form design metadata (bos_formmeta, model type
 * "PrintModel"), and the form metadata they refer to.
 */
public class OldPrintTemplateUtil {

    private static final String FORM_META = "bos_formmeta";

    private OldPrintTemplateUtil() {
    }

    /**
     * The one form metadata matching the filters, with the given properties; null if none.
     */
    public static DynamicObject loadSingleFromCache(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(FORM_META, selectProperties, filters);
    }

    /**
     * The form metadata of this id with its number and model type; null if none.
     */
    public static DynamicObject loadSingleFromCache(Object id) {
        return loadSingleFromCache("id,number,modeltype", new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Form metadata matching the filters, by id.
     */
    @Deprecated
    public static Map<Object, DynamicObject> loadFromCache(String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(FORM_META, selectProperties, filters);
    }
}
