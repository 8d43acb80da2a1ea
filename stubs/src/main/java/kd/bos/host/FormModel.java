// Stand-in for the platform: the model of an opened form, one DynamicObject of the form's fields; a change raises propertyChanged.
package kd.bos.host;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.AbstractFormView;

public class FormModel implements IDataModel {

    private final DynamicObjectType type;

    private final AbstractFormView view;

    private DynamicObject dataEntity;

    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormModel(DynamicObjectType type, AbstractFormView view) {
        this.type = type;
        this.view = view;
        this.dataEntity = new DynamicObject(type);
    }

    /** A new, empty data entity. */
    public void createNewData() {
        dataEntity = new DynamicObject(type);
        currentRows.clear();
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /** A header field, or a field of the current row of the entry holding it. */
    @Override
    public Object getValue(String name) {
        if (type.getProperty(name) != null) {
            return dataEntity.get(name);
        }
        String entry = entryOf(name);
        int row = entry == null ? -1 : getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getEntryRowEntity(entry, row).get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        if (type.getProperty(name) != null) {
            change(dataEntity, name, value);
        } else {
            setValue(name, value, Math.max(getEntryCurrentRowIndex(entryOf(name)), 0));
        }
    }

    @Override
    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        change(entry == null ? dataEntity : getEntryRowEntity(entry, row), name, value);
    }

    /** Sets the value; a changed value raises propertyChanged on the plugins. */
    private void change(DynamicObject entity, String name, Object value) {
        DynamicProperty property = entity.getDynamicObjectType().getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("no field " + name + " in form " + type.getName());
        }
        Object old = snapshot(entity, property);
        entity.set(property, value);
        if (!Objects.equals(old, snapshot(entity, property))) {
            view.firePlugins(p -> p.propertyChanged(new PropertyChangedArgs(this, property)));
        }
    }

    private static Object snapshot(DynamicObject entity, DynamicProperty property) {
        if (property instanceof DynamicComplexProperty) {
            return entity.getSlot(((DynamicComplexProperty) property).getRefIdProp().getOrdinal());
        }
        Object value = entity.get(property);
        return value instanceof Map ? new LinkedHashMap<>((Map<?, ?>) value) : value;
    }

    private String entryOf(String field) {
        for (DynamicProperty property : type.getProperties()) {
            if (property instanceof DynamicCollectionProperty
                    && ((DynamicCollectionProperty) property).getItemType().getProperty(field) != null) {
                return property.getName();
            }
        }
        return null;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        if (entryKey == null || getEntryEntity(entryKey).isEmpty()) {
            return -1;
        }
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /**
     * In this stub the new rows are only appended to the entry's collection and raise no row-add
     * events on the plugins, unlike the platform's model, which notifies its listeners after rows
     * are added.
     */
    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        int[] indexes = new int[count];
        for (int i = 0; i < count; i++) {
            rows.addNew();
            indexes[i] = rows.size() - 1;
        }
        return indexes;
    }
}
