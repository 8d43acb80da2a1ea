package kd.bos.print.business.designer.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.field.ComboEdit;
import kd.bos.host.FormHost;

import org.junit.jupiter.api.Test;

class SortFieldSettingPluginTest {

    @Test
    void returnsChosenFieldsInRowOrder() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_sortfieldsetting");
        parameter.setCustomParam(SortFieldSettingPlugin.getCustomParamDataGridId(), "grid1");
        parameter.setCustomParam(SortFieldSettingPlugin.getCustomParamDataSource(), "bill.entryentity");
        parameter.setCustomParam(SortFieldSettingPlugin.getCustomParamSortFields(), List.of(
                Map.of("Key", "qty", "Name", "数量", "SortedAble", true),
                Map.of("Key", "material", "Name", "物料", "SortedAble", true)));
        parameter.setCustomParam(SortFieldSettingPlugin.getFormParamSortSettings(), List.of(
                Map.of("Key", "qty", "SortType", "desc"), Map.of("Key", "", "SortType", "asc")));
        AbstractFormView view = FormHost.open(parameter);

        assertEquals(1, view.getModel().getEntryEntity("entryentity").size());
        assertEquals(2, ((ComboEdit) view.getControl("sortfield")).getComboItems().size());
        view.getModel().batchCreateNewEntryRow("entryentity", 2);
        view.getModel().setValue("sortfield", "material", 1);
        view.getModel().setValue("sortfield", "qty", 2);
        view.click("btnok");

        Map<String, Object> result = (Map<String, Object>) view.getReturnData();
        assertEquals("grid1", result.get("id"));
        assertEquals("bill.entryentity", result.get("dataSource"));
        assertEquals(List.of(Map.of("Key", "qty", "Name", "数量", "SortType", "desc"),
                Map.of("Key", "material", "Name", "物料", "SortType", "asc")), result.get("sortSettings"));
        assertTrue(view.isClosed());
    }
}
