/*
 * Shows an entry grid where each row pairs a sortable field with an order, filled from the
 * designer's custom parameters. afterCreateNewData turns the current settings into rows,
 * afterBindData fills the field combo from the sortable-field list, and the OK click reads the
 * rows back through buildSortSettings and returns the result to the parent view. Every parameter
 * read goes through getListParam, so a missing or malformed parameter behaves as an empty list.
 */
package kd.bos.print.business.designer.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 打印设计器表格排序设置（ide_sortfieldsetting）。
 * The designer passes the grid id, its data source, the sortable fields ({Key, Name, …}) and the
 * current settings; each entry row chooses a field and an order. OK returns
 * {id, dataSource, sortSettings:[{Key, Name, SortType}]} to the designer and closes.
 */
public class SortFieldSettingPlugin extends AbstractFormPlugin {

    /**
     * Custom parameter names; sortSettings is read as input and also used as the key of the
     * returned list, so input and output share the same shape.
     */
    private static final String PARAM_SORT_SETTINGS = "sortSettings";
    private static final String PARAM_DATA_GRID_ID = "dataGridId";
    private static final String PARAM_DATA_SOURCE = "dataSource";
    private static final String PARAM_SORT_FIELDS = "sortFields";

    private static final String ENTRY = "entryentity";
    private static final String FIELD_SORT_FIELD = "sortfield";
    private static final String FIELD_SORT_TYPE = "sorttype";
    private static final String SORT_ASC = "asc";
    private static final String BTN_OK = "btnok";
    private static final String BTN_CANCEL = "btncancel";

    private static final String KEY = "Key";
    private static final String NAME = "Name";
    private static final String SORT_TYPE = "SortType";

    /**
     * Public so code opening this form can put its parameters under the same names this plugin
     * reads.
     */
    public static String getFormParamSortSettings() {
        return PARAM_SORT_SETTINGS;
    }

    public static String getCustomParamDataGridId() {
        return PARAM_DATA_GRID_ID;
    }

    public static String getCustomParamDataSource() {
        return PARAM_DATA_SOURCE;
    }

    public static String getCustomParamSortFields() {
        return PARAM_SORT_FIELDS;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these listeners click is never called for the two buttons.
        this.addClickListeners(BTN_OK, BTN_CANCEL);
    }

    /**
     * One row per current setting; a setting without a field key is left out.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Filtering first keeps the row index i in step with the list, so skipped settings leave
        // no empty rows.
        List<Map<String, Object>> settings = new ArrayList<>(10);
        for (Map<String, Object> setting : getListParam(PARAM_SORT_SETTINGS)) {
            if (StringUtils.isNotBlank(setting.get(KEY))) {
                settings.add(setting);
            }
        }
        if (settings.isEmpty()) {
            return;
        }
        this.getModel().batchCreateNewEntryRow(ENTRY, settings.size());
        for (int i = 0; i < settings.size(); i++) {
            Map<String, Object> setting = settings.get(i);
            Object sortType = setting.get(SORT_TYPE);
            this.getModel().setValue(FIELD_SORT_FIELD, setting.get(KEY), i);
            // A blank order becomes asc; e.g. {Key:"qty"} gives a row with field qty and order
            // asc.
            this.getModel().setValue(FIELD_SORT_TYPE, StringUtils.isBlank(sortType) ? SORT_ASC : sortType, i);
        }
    }

    /**
     * The field combo lists the sortable fields of the grid's data source.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<ComboItem> comboItems = new ArrayList<>(10);
        for (Map<String, Object> field : getListParam(PARAM_SORT_FIELDS)) {
            ComboItem item = new ComboItem();
            // String.valueOf turns a missing Key or Name into the text "null" rather than failing.
            item.setValue(String.valueOf(field.get(KEY)));
            item.setCaption(new LocaleString(String.valueOf(field.get(NAME))));
            comboItems.add(item);
        }
        ComboEdit comboEdit = this.getView().getControl(FIELD_SORT_FIELD);
        comboEdit.setComboItems(comboItems);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_OK.equals(key)) {
            // Data is returned before closing so the parent receives it; Cancel closes without
            // returning anything.
            this.getView().returnDataToParent(buildSortSettings());
            this.getView().close();
        } else if (BTN_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    /**
     * Rows keep their order; a row without a field, or with a field already chosen above, is
     * skipped.
     */
    private Map<String, Object> buildSortSettings() {
        Map<String, String> fieldNames = new HashMap<>(16);
        for (Map<String, Object> field : getListParam(PARAM_SORT_FIELDS)) {
            fieldNames.put(String.valueOf(field.get(KEY)), String.valueOf(field.get(NAME)));
        }
        // Keyed by field in insertion order, so the first row for a field wins and row order is
        // kept: rows qty/desc, name/blank, qty/asc give [qty desc, name asc].
        Map<String, Map<String, Object>> settings = new LinkedHashMap<>(16);
        for (DynamicObject row : this.getModel().getEntryEntity(ENTRY)) {
            String field = row.getString(FIELD_SORT_FIELD);
            if (StringUtils.isBlank(field) || settings.containsKey(field)) {
                continue;
            }
            String sortType = row.getString(FIELD_SORT_TYPE);
            Map<String, Object> setting = new HashMap<>(4);
            setting.put(KEY, field);
            // A field no longer in the sortable list is still returned, with its key as its name.
            setting.put(NAME, fieldNames.getOrDefault(field, field));
            setting.put(SORT_TYPE, StringUtils.isBlank(sortType) ? SORT_ASC : sortType);
            settings.put(field, setting);
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> result = new HashMap<>(4);
        // The grid id and data source are echoed unchanged from the parameters so the designer can
        // tell which grid the settings belong to.
        result.put("id", parameter.getCustomParam(PARAM_DATA_GRID_ID));
        result.put("dataSource", parameter.getCustomParam(PARAM_DATA_SOURCE));
        result.put(PARAM_SORT_SETTINGS, new ArrayList<>(settings.values()));
        return result;
    }

    /**
     * A list of maps passed by the designer; anything else reads as empty.
     */
    private List<Map<String, Object>> getListParam(String name) {
        Object value = this.getView().getFormShowParameter().getCustomParam(name);
        List<Map<String, Object>> result = new ArrayList<>(10);
        // Never null: non-list values and non-map items are dropped, so callers loop without
        // checks; the keys and values inside each map are not checked.
        if (value instanceof List) {
            for (Object item : (List) value) {
                if (item instanceof Map) {
                    result.add((Map<String, Object>) item);
                }
            }
        }
        return result;
    }
}
