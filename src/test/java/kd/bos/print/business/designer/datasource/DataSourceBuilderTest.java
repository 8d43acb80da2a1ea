/*
 * Checks the data-source tree the designer gets from entity metadata. buildDataSource on an entity
 * design id returns nodes as maps with Key, Name, Items and flags: the system source first, then
 * the main form. Fields, base data properties, entries, attachment panels, report columns and
 * workflow activities are nested below the main form. loadDataSource adds related and custom
 * sources and records failures in an OpResult while still returning the sources it could build.
 * Entity rows are written straight into the meta database, with the bill registered once before
 * all tests.
 */
package kd.bos.print.business.designer.datasource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.print.business.designer.OpResult;
import kd.bos.workflow.api.LocalWorkflowService;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataSourceBuilderTest {

    /**
     * Design id of prt_ds_bill, shared by the bill and load tests.
     */
    private static String billId;

    @BeforeAll
    static void registerEntity() {
        billId = register("prt_ds_bill");
    }

    /**
     * Inserts a new row each call with a generated id, without looking for an existing one.
     */
    private static String register(String number) {
        String id = String.valueOf(DB.genLongId("t_meta_entitydesign"));
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fmodeltype) values (?, ?, ?)", id,
                number, "BillFormModel");
        return id;
    }

    @Test
    void billSourceHasFieldsBasedataEntriesAndAttachmentPanels() {
        // Node 0 is always the system source and node 1 the main form, named 销售单 and tagged as the
        // main table.
        DataSourceInfo info = PrtDataSourceUtil.buildDataSource(billId);
        List<Map<String, Object>> dataSources = info.getDataSource();
        assertEquals(SystemDsBuilder.sysKey, dataSources.get(0).get("Key"));
        Map<String, Object> main = dataSources.get(1);
        assertEquals("prt_ds_bill", main.get("Key"));
        assertEquals("销售单", main.get("Name"));
        assertEquals("主表", ((Map) main.get("Tag")).get("Name"));
        assertFalse(info.isContainWf());

        // The attachment panel is listed first, ahead of the fields; the entry comes last.
        List<Map<String, Object>> items = items(main);
        assertEquals(List.of("attachmentpanel", "billno", "billdate", "amount", "photo", "customer", "entryentity"),
                keys(items));
        // Each panel is a grid source of type Attach with fixed file columns.
        Map<String, Object> panel = items(items.get(0)).get(0);
        assertEquals(DsType.Attach.getCode(), panel.get("DsType"));
        assertEquals(Boolean.TRUE, panel.get("IsDataGridDs"));
        assertEquals(List.of("name", "type", "size", "creator", "createtime", "url"), keys(items(panel)));

        // Date and amount fields carry a text format; billno is sortable, while the image field
        // photo has no SortedAble flag.
        assertEquals("Date", ((Map) node(items, "billdate").get("InitAttr")).get("TextFormat"));
        assertEquals("Number", ((Map) node(items, "amount").get("InitAttr")).get("TextFormat"));
        assertEquals(Boolean.TRUE, node(items, "billno").get("SortedAble"));
        assertEquals("Image", node(items, "photo").get("Type"));
        assertNull(node(items, "photo").get("SortedAble"));

        // Base data customer exposes number and name, flagged as such, and its ViewName joins the
        // names with a dot, as in 客户.名称. Nested base data group repeats number and name.
        List<Map<String, Object>> customer = items(node(items, "customer"));
        assertEquals(List.of("number", "name", "address", "group"), keys(customer));
        assertEquals(Boolean.TRUE, node(customer, "number").get("NumberProp"));
        assertEquals(Boolean.TRUE, node(customer, "name").get("NameProp"));
        assertEquals("客户.名称", node(customer, "name").get("ViewName"));
        assertEquals(List.of("number", "name"), keys(items(node(customer, "group"))));

        // The entry is a grid source, and its subentry is marked as a sub-grid source with its own
        // fields.
        Map<String, Object> entry = node(items, "entryentity");
        assertEquals("Entry", entry.get("DsType"));
        assertEquals(Boolean.TRUE, entry.get("IsDataGridDs"));
        assertEquals(List.of("material", "qty", "subentryentity"), keys(items(entry)));
        Map<String, Object> subEntry = node(items(entry), "subentryentity");
        assertEquals("Subentry", subEntry.get("DsType"));
        assertEquals(Boolean.TRUE, subEntry.get("IsSubDataGridDs"));
        assertEquals(List.of("lot"), keys(items(subEntry)));
    }

    @Test
    void reportSourceListsItsColumnsInTheReportEntry() {
        // A report needs both an entity design row and a form design row sharing one id; the
        // form's ReportListAp lists the columns.
        String id = String.valueOf(DB.genLongId("t_meta_entitydesign"));
        DB.execute(DBRoute.meta, "insert into t_meta_entitydesign (fid, fnumber, fmodeltype, fdata) values (?, ?, ?, ?)", id,
                "prt_ds_report", "ReportFormModel", "{\"items\":[{\"type\":\"EntityItem\",\"key\":\"amount\"}]}");
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fid, fnumber, fdata) values (?, ?, ?)", id, "prt_ds_report",
                "{\"items\":[{\"type\":\"ReportListAp\",\"key\":\"list\",\"items\":[{\"type\":\"EntryFieldAp\",\"key\":\"amount\"}]}]}");
        List<Map<String, Object>> dataSources = PrtDataSourceUtil.buildDataSource(id).getDataSource();
        // The columns go into a reportEntry node, led by a seq column: amount becomes seq, amount.
        Map<String, Object> entry = node(items(dataSources.get(1)), "reportEntry");
        assertEquals("ReportEntry", entry.get("DsType"));
        assertEquals(List.of("seq", "amount"), keys(items(entry)));
    }

    @Test
    void workflowFormGetsWorkflowSourceFirst() {
        String id = register("prt_ds_wfbill");
        // A process definition with one activity makes the form a workflow form.
        LocalWorkflowService.addProcDef("prt_ds_wfbill");
        LocalWorkflowService.addActivity("prt_ds_wfbill", "audit1", "部门审核",
                Map.of("opinion", "审批意见", "signature", "签名"));
        DataSourceInfo result = PrtDataSourceUtil.buildDataSource(id);
        List<Map<String, Object>> dataSources = result.getDataSource();
        Map<String, Object> main = dataSources.get(1);
        assertTrue(result.isContainWf());
        // The workflow node comes first in the main form, before the form's own field remark.
        assertEquals(List.of("workflow", "remark"), keys(items(main)));
        // Path: workflow, its first child, then the first activity, audit1.
        Map<String, Object> activity = items(items(items(main).get(0)).get(0)).get(0);
        assertEquals("audit1", activity.get("Key"));
        // The signature property is shown as an image but formatted as text.
        Map<String, Object> signature = node(items(activity), "signature");
        assertEquals("Image", signature.get("Type"));
        assertEquals("Text", ((Map) signature.get("InitAttr")).get("TextFormat"));
    }

    @Test
    void loadDataSourceKeepsLoadingPastFailures() {
        // One related source with an alias, one with an unknown number, and one custom source with
        // a typed field.
        Map<String, Object> ref = Map.of("number", "prt_ds_bill", "alias", Map.of("zh_CN", "原单"));
        Map<String, Object> missing = Map.of("number", "prt_ds_missing");
        Map<String, Object> custom = Map.of("key", "cus1", "name", "自定义", "fielditems",
                List.of(Map.of("fieldkey", "f1", "fieldname", "字段1", "fieldtype", "Amount")));
        OpResult result = new OpResult();
        // list() hands over mutable ArrayList copies.
        List<Map<String, Object>> dataSources = PrintDataSourceUtil.loadDataSource(billId, list(ref, missing),
                list(custom), result);
        // The unknown form is skipped: system, main bill, related bill, custom. The related bill
        // is named by its alias.
        assertEquals(List.of(SystemDsBuilder.sysKey, "prt_ds_bill", "prt_ds_bill", "cus1"), keys(dataSources));
        assertEquals("原单", dataSources.get(2).get("Name"));
        assertEquals("Amount", ((Map) items(dataSources.get(3)).get(0).get("InitAttr")).get("TextFormat"));
        // The skip shows as a failed result with one error naming the unknown form.
        assertFalse(result.isSuccess());
        assertEquals(1, result.getErrMsg().size());
        assertTrue(result.getErrMsg().get(0).contains("prt_ds_missing"));

        // A custom field without fieldtype, loaded with a null bill id and no related sources,
        // still yields the system source and adds one error.
        Map<String, Object> untyped = Map.of("key", "cus2", "name", "无类型", "fielditems",
                List.of(Map.of("fieldkey", "f1", "fieldname", "字段1")));
        OpResult noBill = new OpResult();
        assertEquals(List.of(SystemDsBuilder.sysKey), keys(PrintDataSourceUtil.loadDataSource(null, list(),
                list(untyped), noBill)));
        assertEquals(1, noBill.getErrMsg().size());
    }

    /**
     * Copies the maps into a mutable ArrayList typed as the raw List<Map> the loader takes.
     */
    private static List<Map> list(Map... maps) {
        return new ArrayList<>(List.of(maps));
    }

    /**
     * Unchecked cast of the node's Items; null when the node has none.
     */
    private static List<Map<String, Object>> items(Map<String, Object> node) {
        return (List<Map<String, Object>>) node.get("Items");
    }

    /**
     * Keys in list order; a node without Key adds null.
     */
    private static List<Object> keys(List<Map<String, Object>> nodes) {
        List<Object> keys = new ArrayList<>();
        nodes.forEach(n -> keys.add(n.get("Key")));
        return keys;
    }

    /**
     * First node whose Key equals key, or null when none matches.
     */
    private static Map<String, Object> node(List<Map<String, Object>> nodes, String key) {
        return nodes.stream().filter(n -> key.equals(n.get("Key"))).findFirst().orElse(null);
    }
}
