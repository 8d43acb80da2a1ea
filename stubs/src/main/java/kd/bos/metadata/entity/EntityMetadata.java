// Stand-in for the platform: the design metadata of an entity (its model type and its fields).
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class EntityMetadata {

    private String modelType;

    private final List<EntityItem<?>> items = new ArrayList<>();

    /** 模型类型，如 BillFormModel、ReportFormModel。 */
    public String getModelType() {
        return modelType;
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
