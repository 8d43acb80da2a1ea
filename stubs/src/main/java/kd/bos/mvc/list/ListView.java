// Stand-in for the platform: the view of a list or tree list; reads the rows of its entity through the plugins' filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.host.FormModel;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListColumn;
import kd.bos.list.TreeView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The list reads the entity named by the form's listEntity (else its entity); its columns are the form's
 * fields. Opening: initialize, registerListener, (tree list) initializeTree, setFilter (and
 * buildTreeListFilter), billListGetEntityType, beforeCreateListColumns, beforeCreateListDataProvider,
 * packageData per row read, afterCreateNewData, beforeBindData, afterBindData. List plugins hear the items
 * of the toolbar "toolbarap".
 */
public class ListView extends AbstractFormView {

    private static final String TOOLBAR = "toolbarap";

    private static final String BILL_STATUS = "billstatus";

    private static final String ENABLE = "enable";

    private TreeModel treeModel;

    private ITreeListView treeListView;

    private MainEntityType listEntityType;

    private List<IListColumn> listColumns = new ArrayList<>();

    private final DynamicObjectCollection rows = new DynamicObjectCollection();

    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();

    private int focusRow = -1;

    @Override
    public void open() {
        EventObject e = new EventObject(this);
        firePlugins(IFormPlugin::initialize);
        firePlugins(p -> p.registerListener(e));
        Control toolbar = getControl(TOOLBAR);
        if (toolbar != null) {
            fire(AbstractListPlugin.class, toolbar::addItemClickListener);
        }
        if ("treelist".equals(definition.getConfig().getType())) {
            treeModel = new TreeModel(this);
            TreeView treeView = new TreeView(treeModel);
            treeListView = new ITreeListView() {
                @Override
                public void refresh() {
                    ListView.this.refresh();
                }

                @Override
                public TreeView getTreeView() {
                    return treeView;
                }
            };
            fire(StandardTreeListPlugin.class, p -> p.initializeTree(e));
        }
        QFilter[] filters = buildFilters();
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(this, EntityMetadataCache.getDataEntityType(getListEntityId()));
        fire(AbstractListPlugin.class, p -> p.billListGetEntityType(typeArgs));
        listEntityType = typeArgs.getNewEntityType() != null ? typeArgs.getNewEntityType() : typeArgs.getOriginalEntityType();
        List<IListColumn> columns = new ArrayList<>();
        definition.getEntityType().getFields().keySet().forEach(key -> columns.add(new ListColumn(key)));
        BeforeCreateListColumnsArgs columnArgs = new BeforeCreateListColumnsArgs(this, columns);
        fire(AbstractListPlugin.class, p -> p.beforeCreateListColumns(columnArgs));
        listColumns = columnArgs.getListColumns();
        fire(AbstractListPlugin.class, p -> p.beforeCreateListDataProvider(new BeforeCreateListDataProviderArgs(this)));
        read(filters);
        ((FormModel) model).createNewData();
        firePlugins(p -> p.afterCreateNewData(new EventObject(model)));
        firePlugins(p -> p.beforeBindData(e));
        firePlugins(p -> p.afterBindData(e));
    }

    /** The list plugins of the given kind, in order. */
    public <T> List<T> getPlugins(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (IFormPlugin plugin : plugins) {
            if (type.isInstance(plugin)) {
                result.add(type.cast(plugin));
            }
        }
        return result;
    }

    private <T> void fire(Class<T> type, Consumer<T> event) {
        getPlugins(type).forEach(event);
    }

    public String getListEntityId() {
        String listEntity = definition.getListEntity();
        return listEntity != null ? listEntity : definition.getConfig().getEntityTypeId();
    }

    /** The entity type the list reads (as the plugins left it in billListGetEntityType). */
    public MainEntityType getListEntityType() {
        return listEntityType;
    }

    /** The rows shown, after packageData. */
    public DynamicObjectCollection getRows() {
        return rows;
    }

    /** Null for a list without tree. */
    public TreeModel getTreeModel() {
        return treeModel;
    }

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    /** Reads the rows again: filters from setFilter (and buildTreeListFilter), packageData per row; clears the selection. */
    public void refresh() {
        read(buildFilters());
    }

    private QFilter[] buildFilters() {
        SetFilterEvent filterEvent = new SetFilterEvent(this, new ArrayList<>());
        fire(AbstractListPlugin.class, p -> p.setFilter(filterEvent));
        if (treeModel != null) {
            BuildTreeListFilterEvent treeEvent = new BuildTreeListFilterEvent(this);
            fire(StandardTreeListPlugin.class, p -> p.buildTreeListFilter(treeEvent));
        }
        List<QFilter> all = new ArrayList<>();
        if (filterEvent.getQFilters() != null) {
            all.addAll(filterEvent.getQFilters());
        }
        all.addAll(filterEvent.getCustomQFilters());
        return all.toArray(new QFilter[0]);
    }

    private void read(QFilter[] filters) {
        StringBuilder fields = new StringBuilder();
        listColumns.forEach(column -> fields.append(fields.length() == 0 ? "" : ",").append(column.getListFieldKey()));
        rows.clear();
        selectedRows.clear();
        focusRow = -1;
        for (DynamicObject row : BusinessDataServiceHelper.load(getListEntityId(), fields.toString(), filters, null)) {
            PackageDataEvent event = new PackageDataEvent(this, row);
            fire(AbstractListPlugin.class, p -> p.packageData(event));
            rows.add(event.getRowData());
        }
    }

    // ---- selection

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public int getFocusRow() {
        return focusRow;
    }

    /** The focused row, null when none. */
    public ListSelectedRow getFocusRowInfo() {
        return focusRow < 0 ? null : selectedRow(rows.get(focusRow));
    }

    /** A chosen row: its primary key and its value of the list's number field. */
    private ListSelectedRow selectedRow(DynamicObject row) {
        String numberField = definition.getNumberField();
        return new ListSelectedRow(row.getPkValue(), numberField == null ? null : row.getString(numberField));
    }

    /** The client chose the rows with these primary keys (shown rows only); the first is focused. */
    public void selectRows(Object... pks) {
        List<Integer> indexes = new ArrayList<>();
        for (Object pk : pks) {
            for (int i = 0; i < rows.size(); i++) {
                if (String.valueOf(rows.get(i).getPkValue()).equals(String.valueOf(pk))) {
                    indexes.add(i);
                }
            }
        }
        selectRowIndexes(indexes.stream().mapToInt(Integer::intValue).toArray());
    }

    /** Chooses the rows with these indexes (others are ignored); the first is focused. */
    public void selectRowIndexes(int... indexes) {
        selectedRows.clear();
        focusRow = -1;
        for (int i : indexes) {
            if (i >= 0 && i < rows.size()) {
                selectedRows.add(selectedRow(rows.get(i)));
                focusRow = focusRow < 0 ? i : focusRow;
            }
        }
    }

    /** The stored rows of the entity with these primary keys, in their order. */
    public DynamicObjectCollection queryRows(ListSelectedRowCollection chosen) {
        DynamicObjectCollection result = new DynamicObjectCollection(listEntityType, null);
        if (chosen != null && !chosen.isEmpty()) {
            result.addAll(BusinessDataServiceHelper.loadFromCache(chosen.getPrimaryKeyValues(), getListEntityId()).values());
        }
        return result;
    }

    // ---- host actions

    /** The client clicked a tree node: it becomes the current node, treeNodeClick, the rows are read again. */
    public void clickTreeNode(String nodeId) {
        act(() -> {
            treeModel.setCurrentNodeId(nodeId);
            fire(StandardTreeListPlugin.class, p -> p.treeNodeClick(new TreeNodeEvent(this, nodeId)));
            if (treeModel.isNodeClickExpand()) {
                treeListView.getTreeView().expand(nodeId);
            }
            refresh();
        });
    }

    /** The client searched the tree. */
    public void searchTree(String text) {
        act(() -> fire(StandardTreeListPlugin.class, p -> p.search(new SearchEnterEvent(this, text))));
    }

    /** The client clicked a link in a row: the row is focused, then billListHyperLinkClick; unless cancelled the row's bill opens. */
    public void hyperLinkClick(int rowIndex) {
        act(() -> {
            selectRowIndexes(rowIndex);
            HyperLinkClickArgs args = new HyperLinkClickArgs(this);
            fire(AbstractListPlugin.class, p -> p.billListHyperLinkClick(args));
            if (!args.isCancel()) {
                showBill();
            }
        });
    }

    /** The client double-clicked a row: the row is focused and its bill opens. */
    public void doubleClickRow(int rowIndex) {
        act(() -> {
            selectRowIndexes(rowIndex);
            showBill();
        });
    }

    /** Opens the bill form of the list's entity: beforeShowBill, then shown as a child form. */
    private void showBill() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(getListEntityId());
        BeforeShowBillFormEvent event = new BeforeShowBillFormEvent(this, parameter);
        fire(AbstractListPlugin.class, p -> p.beforeShowBill(event));
        showForm(parameter);
    }

    // ---- operations

    /**
     * The errors of an operation are shown unless a plugin turned that off; after an operation that
     * changed rows (delete, submit, unsubmit, enable, disable), the rows are read again.
     */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        OperationResult result = super.invokeOperation(operateKey);
        if (result != null && result.isShowMessage() && !result.isSuccess()) {
            result.getAllErrorOrValidateInfo().forEach(info -> showErrorNotification(info.getMessage()));
        }
        if (result != null && !result.getSuccessPkIds().isEmpty() && isDataOperate(new FormOperate(operateKey, this).getOperateType())) {
            refresh();
        }
        return result;
    }

    private static boolean isDataOperate(String type) {
        return "delete".equals(type) || "submit".equals(type) || "unsubmit".equals(type) || "enable".equals(type) || "disable".equals(type);
    }

    /**
     * The operation's work on the chosen rows: refresh reads again; new opens a new bill, modify the focused
     * row's bill; delete removes rows not submitted;
     * submit and unsubmit move the bill status A to B and back; enable and disable set the field enable
     * to "1" or "0"; other operations change nothing. A row
     * that may not take the operation fails with "&lt;number&gt;:&lt;reason&gt;".
     */
    public OperationResult executeOperate(FormOperate operate) {
        OperationResult result = new OperationResult();
        String type = operate.getOperateType();
        if ("refresh".equals(type)) {
            refresh();
            return result;
        }
        if ("new".equals(type) || "modify".equals(type) && focusRow >= 0) {
            showBill();
            return result;
        }
        result.setBillCount(selectedRows.size());
        if (!isDataOperate(type)) {
            result.getSuccessPkIds().addAll(List.of(selectedRows.getPrimaryKeyValues()));
            return result;
        }
        boolean hasStatus = listEntityType.getProperty(BILL_STATUS) != null;
        for (DynamicObject row : queryRows(selectedRows)) {
            String status = hasStatus ? row.getString(BILL_STATUS) : null;
            String error = null;
            if ("delete".equals(type)) {
                if ("B".equals(status)) {
                    error = "已提交的数据不能删除。";
                } else {
                    DeleteServiceHelper.delete(getListEntityId(), new QFilter[]{new QFilter(listEntityType.getPrimaryKey().getName(), "=", row.getPkValue())});
                }
            } else if ("enable".equals(type) || "disable".equals(type)) {
                row.set(ENABLE, "enable".equals(type) ? "1" : "0");
                SaveServiceHelper.save(new DynamicObject[]{row});
            } else if (hasStatus) {
                boolean submit = "submit".equals(type);
                if (submit == "B".equals(status)) {
                    error = submit ? "数据已提交，不能重复提交。" : "数据未提交，不能撤销。";
                } else {
                    row.set(BILL_STATUS, submit ? "B" : "A");
                    SaveServiceHelper.save(new DynamicObject[]{row});
                }
            }
            if (error == null) {
                result.getSuccessPkIds().add(row.getPkValue());
            } else {
                Object number = row.containsProperty("number") ? row.get("number") : row.getPkValue();
                result.addErrorInfo(new OperateErrorInfo(row.getPkValue(), number + ":" + error));
            }
        }
        return result;
    }
}
