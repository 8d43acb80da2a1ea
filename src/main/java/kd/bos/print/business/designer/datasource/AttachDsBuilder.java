/*
 * Works through BaseDsBuilder.build(): init sets the key, caption and Attach type of the outer
 * node, then buildItems reads the form's root control from FormMetadataCache by entityNum, so
 * setEntityNum must be called first. findPanels walks the control tree to collect panel keys, and
 * each key becomes a container node flagged as a grid source with its own six attachment fields.
 */
package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;

/**
 * Builds the "attachment panel" data source of a form: one grid source per attachment panel of the
 * form (entityNum), each row an attachment with its name, type, size, uploader, upload time and
 * picture. Items are empty when the form has no attachment panel.
 */
public class AttachDsBuilder extends BaseDsBuilder {

    private static final String PROJECT_NAME = "bos-print-business";

    @Override
    public void init() {
        key = "attachmentpanel";
        name = ResManager.loadKDString("附件面板", "AttachDsBuilder_0", PROJECT_NAME);
        dsType = DsType.Attach;
    }

    @Override
    public List buildItems() {
        List<Object> panelNodes = new ArrayList<>(2);
        // The panel key is both Key and Name of its node; with no panel the loop adds nothing and
        // the outer node's Items is an empty list.
        for (String panelKey : findPanels(FormMetadataCache.getRootControl(entityNum).getItems(), new ArrayList<>(2))) {
            Map<String, Object> panelNode = createContainNode(panelKey, panelKey, buildFieldNodes());
            // These flags make each panel a grid data source of its own, drawn with the Attach
            // icon, nested under the outer node.
            panelNode.put("DsType", dsType.getCode());
            panelNode.put("Icon", dsType.getIcon());
            panelNode.put("IsDs", Boolean.TRUE);
            panelNode.put("IsDataGridDs", Boolean.TRUE);
            panelNodes.add(panelNode);
        }
        return panelNodes;
    }

    /**
     * Keys of the attachment panels, containers searched depth first in control order.
     */
    private List<String> findPanels(List<Control> controls, List<String> panels) {
        for (Control control : controls) {
            // A panel is collected without searching its items; only other containers are
            // descended into.
            if (control instanceof AttachmentPanel) {
                panels.add(control.getKey());
            } else if (control instanceof Container) {
                findPanels(((Container) control).getItems(), panels);
            }
        }
        return panels;
    }

    private List<Object> buildFieldNodes() {
        // Called once per panel, so no two panel nodes share a field list or field maps.
        List<Object> fieldNodes = new ArrayList<>(6);
        fieldNodes.add(createFieldNode("name", ResManager.loadKDString("附件名称", "AttachDsBuilder_1", PROJECT_NAME),
                FieldType.Attach));
        fieldNodes.add(createFieldNode("type", ResManager.loadKDString("文件类型", "AttachDsBuilder_2", PROJECT_NAME),
                FieldType.Text));
        fieldNodes.add(createFieldNode("size", ResManager.loadKDString("文件大小", "AttachDsBuilder_3", PROJECT_NAME),
                FieldType.Number));
        fieldNodes.add(createFieldNode("creator", ResManager.loadKDString("上传人", "AttachDsBuilder_4", PROJECT_NAME),
                FieldType.Text));
        fieldNodes.add(createFieldNode("createtime", ResManager.loadKDString("上传时间", "AttachDsBuilder_5",
                PROJECT_NAME), FieldType.Date));
        fieldNodes.add(createFieldNode("url", ResManager.loadKDString("附件图片", "AttachDsBuilder_6", PROJECT_NAME),
                FieldType.Image));
        return fieldNodes;
    }
}
