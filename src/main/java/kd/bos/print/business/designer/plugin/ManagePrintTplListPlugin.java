/*
 * Runs a tree-plus-list page for managing print template records (bos_manageprinttpl): a two-level
 * cloud/application tree on the left narrows the list on the right. Tree nodes carry prefixed ids
 * ("cloud_" plus a cloud id, "app_" plus an application id), and setFilter, beforeShowBill,
 * getChildNodes and afterDoOperation strip or test those prefixes to recover the raw ids. The page
 * cache holds the application id lists that setFilter reads and the serialized tree node filter.
 * List rows whose print metadata is missing are converted from legacy template data while
 * packageData formats them. Toolbar operations arrive through afterDoOperation and itemClick; the
 * modal forms they open report back through closedCallBack, and delete confirmation comes back
 * through confirmCallBack before classifyPackTplId splits the selection into new-format, legacy
 * and orphaned groups that are each deleted their own way.
 */
package kd.bos.print.business.designer.plugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.RefEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.isv.ISVService;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.domainmodel.DomainModelType;
import kd.bos.metadata.form.DesignFormMeta;
import kd.bos.metadata.form.DesignFormMetaL;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.datamanager.DataEntityCacheManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.designer.TplType;
import kd.bos.print.business.metedata.service.migrate.PrintTplImpExp;
import kd.bos.print.business.scheme.dao.CloudAppMenuDao;
import kd.bos.print.business.utils.OldPrintTemplateUtil;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.util.TreeNodeFilter;

public class ManagePrintTplListPlugin extends StandardTreeListPlugin implements RowClickEventListener, ItemClickListener {
    /**
     * Entity of the new-format print metadata; legacy rows converted in packageData are saved
     * here, and every delete path removes template ids from it.
     */
    private static final String PRINT_METEDATA = "bos_print_meta";
    /**
     * Entity of print resource rows, linked to a template through printtplid; removed together
     * with the metadata when new-format or orphaned templates are deleted.
     */
    private String PRINT_RESOURCE = "bos_print_resource";


    private static final Log log = LogFactory.getLog(ManagePrintTplListPlugin.class);

    //树节点id前缀
    private static final String PREFIX_APP = "app_";
    /**
     * Cloud node ids become "cloud_" plus the raw cloud id and application node ids "app_" plus
     * the raw application id; code takes the text after the first underscore to get the raw id
     * back.
     */
    private static final String PREFIX_CLOUD = "cloud_";

    /**
     * Action id of the upgrade tool's close callback; closedCallBack matches it to narrow the list
     * to the upgraded template ids.
     */
    private static final String UPDATE_OLD_PRINT_TPL = "updateOldPrintTemplate";


    /**
     * Toolbar button keys; initialize hides all three and setBarItemEnable toggles their enabled
     * state.
     */
    private static final String BTN_NEW = "btnnew";

    private static final String BTN_EDIT = "btnedit";

    private static final String BTN_DELETE = "btndel";

    /**
     * Physical table behind the template management rows; updateInfo writes its fisdefault column
     * directly with SQL instead of going through the entity layer.
     */
    private static final String TABLENAME = "t_bas_printtplinfo";

    private static final String PROJECT_NAME = "bos-print-business";

    private static final String MODELTYPE = "modeltype";

    private static final String BILLFORMID = "billformid";


    private static final String BILLLISTAP = "billlistap";

    private static final String BOS_MANAGEPRINTTPL = "bos_manageprinttpl";

    private static final String PRINTTPLID_ID = "printtplid_id";

    //获取节点所属的业务组织
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    //节点所属的业务领域id
    private static final String BIZAPP = "bizapp";

    private static final String BUNBER = "number";

    private static final String BIZAPPID = "bizappid";


    private static final String IDE_PRINTDESIGNER = "ide_printdesigner";

    /**
     * User setting key; afterCreateNewData opens the client guide tip only while the current user
     * has no value stored under it.
     */
    private static final String NOTIFY_UNIQUE_KEY = "bos_manageprinttpl_newclienttips";
    //模板升级后刷新列表使用的过滤条件
    private QFilter qFilter;
    //模版导入导出实现类
    private PrintTplImpExp tplImpExp = new PrintTplImpExp();
    /**
     * Shown when a management row points at print data that can no longer be loaded, from
     * setTblDefaultState, copyPrintTemplate and gotoOldPrintDesigner.
     */
    private String errDataMsg = ResManager.loadKDString("当前模版数据不存在，可能是历史脏数据导致，请检查确认后删除当前记录或重建模版。", "ManagePrintInfoListEdit_1", PROJECT_NAME);

    /**
     * Page cache keys: APP_IDS holds a JSON list of application ids used at the root node,
     * App_EXT_IDS a JSON map from an application id to its extension application ids; setFilter
     * adds no application filter when a needed key is absent.
     */
    private static final String APP_IDS = "appIds";
    private static final String App_EXT_IDS = "appExtIds";
    /**
     * Property path from a list row through its bill form to the owning application id; every
     * application-level filter is an "in" over a list of such ids.
     */
    private static final String KEY_BILLFORMID_APPID = "billformid.bizappid.id";
    public static final String KEY_FORMID = "formid";

    /**
     * Hides new, edit and delete on every load; templates are created, copied and deleted through
     * the donothing_* operations in afterDoOperation and opened through the hyperlink in
     * billListGetEntityType's list.
     */
    @Override
    public void initialize() {
        super.initialize();
        getView().setVisible(false, BTN_NEW, BTN_EDIT, BTN_DELETE);
    }

    /**
     * Tree initialization event; the tree is built once here by initTree, and deeper levels are
     * filled later by refreshNode and search.
     */
    public void initializeTree(EventObject e) {
        initTree();
    }

    /**
     * Adjusts the list's entity type before the list is built: unless business-type extension is
     * open, the biztype combo of the referenced print template type is trimmed so only values "0"
     * and "1" remain selectable. The trimming is done on the original entity type, which is then
     * passed back as the new one.
     */
    @Override
    public void billListGetEntityType(GetEntityTypeEventArgs args) {
        super.billListGetEntityType(args);
        MainEntityType originalEntityType = args.getOriginalEntityType();
        //业务类型扩展开放时不处理
        if (PrintParamUtils.isOpenBizTypeExt()) {
            return;
        }
        DynamicProperty property = originalEntityType.getProperty("printtplid");
        if (property instanceof BasedataProp){
            BasedataProp printTplId = (BasedataProp) property;
            IDataEntityType dataEntityType = printTplId.getComplexType();
            if (dataEntityType instanceof RefEntityType){
                RefEntityType complexType = (RefEntityType) dataEntityType;
                ComboProp bizType = (ComboProp) complexType.getProperty("biztype");
                List<ValueMapItem> comboItems = bizType.getComboItems();
                // Every combo item whose value is neither "0" nor "1" is removed from the list
                // returned by getComboItems.
                comboItems.removeIf(item -> !"0".equals(item.getValue()) && !"1".equals(item.getValue()));
            }
        }
        args.setNewEntityType(originalEntityType);
    }

    /**
     * Builds the list filter from the current tree node. Steps run in order: an upgrade filter, if
     * set, replaces the platform filters; version-7 new tenants lose legacy type "A" rows; then
     * one node filter is added. Root uses all cached application ids, a cloud node the ids of its
     * child applications plus their extensions, an application node that application plus its
     * extensions, and any other node id is taken as a bill form id.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Once refreshBillDataAfterUpdateTpl has stored qFilter, every later refresh of this page
        // drops the incoming filters and shows only the upgraded template ids, still combined with
        // the node filter added below.
        if (qFilter != null) {
            e.getQFilters();
            e.setQFilters(new ArrayList<>());
            e.addCustomQFilter(qFilter);
        }
        // New tenants of version 7 never see legacy templates; packageData and
        // beforeCreateListColumns use the same check to skip legacy conversion and hide the type
        // column.
        if (ConfigConstUtil.isNewTenantOfVersion(7)){
            e.addCustomQFilter(new QFilter("type","!=","A"));
        }
        // Without a tree view or tree model, only the upgrade and version filters above apply.
        ITreeListView treeListView = this.getTreeListView();
        if (treeListView == null) {
            return;
        }
        ITreeModel treeModel = getTreeModel();
        if (treeModel == null) {
            return;
        }
        // The current node id is turned into text so the prefix tests below work whatever type the
        // model stores it as.
        String nodeId = String.valueOf(treeModel.getCurrentNodeId());
        QFilter filter = null;
        if (!isTopNodeId(nodeId)) {
            // Example: for node "cloud_83" with children "app_12" and "app_15", the list becomes
            // "12", "15" plus any extension ids the cached map holds for "12" and "15".
            if (nodeId.startsWith(PREFIX_CLOUD)) {
                TreeNode treeNode = treeModel.getRoot().getTreeNode(nodeId);
                String appExtStr = getPageCache().get(App_EXT_IDS);
                // If the cloud node is not in the tree or the extension map was never cached, no
                // list is built and filter remains null.
                if (treeNode != null && appExtStr != null) {
                    Map<String, List<String>> appExtMap = SerializationUtils.fromJsonString(appExtStr, Map.class);
                    List<TreeNode> children = treeNode.getChildren();
                    List<String> appIds = new ArrayList<>(10);
                    // substringAfter on the first underscore turns "app_12" into "12".
                    children.stream().map((m) -> StringUtils.substringAfter(m.getId(), "_")).forEach((appId) -> {
                        appIds.add(appId);
                        List<String> appExtIds;
                        if ((appExtIds = appExtMap.get(appId)) != null) {
                            appIds.addAll(appExtIds);
                        }
                    });
                    // Applications of the cloud and all their extensions are matched in a single
                    // "in" condition.
                    filter = new QFilter(KEY_BILLFORMID_APPID, "in", appIds);
                }
            } else if (nodeId.startsWith(PREFIX_APP)) {
                // Example: node "app_12" gives "12", then any extension ids mapped to "12" are
                // appended.
                String appId = StringUtils.substringAfter(nodeId, "_");
                List<String> appIds = new ArrayList<>(10);
                appIds.add(appId);
                String appExtStr = getPageCache().get(App_EXT_IDS);
                if (appExtStr != null) {
                    Map<String, List<String>> appExtMap = SerializationUtils.fromJsonString(appExtStr, Map.class);
                    List<String> appExtIds;
                    if ((appExtIds = appExtMap.get(appId)) != null) {
                        appIds.addAll(appExtIds);
                    }
                }

                filter = new QFilter(KEY_BILLFORMID_APPID, "in", appIds);
            } else {
                // A node with neither prefix that is not the root is a bill form node, so rows are
                // matched directly on billformid.
                filter = new QFilter(BILLFORMID, "=", nodeId);
            }
        } else {
            // At the root the list is limited to the cached application ids; without that cache
            // entry no node filter is added.
            String str = getPageCache().get(APP_IDS);
            if (str == null) {
                return;
            }
            List<?> appIds = SerializationUtils.fromJsonStringToList(str, String.class);
            filter = new QFilter(KEY_BILLFORMID_APPID, "in", appIds);
        }
        // Exactly one node filter is appended per call.
        e.addCustomQFilter(filter);
    }


    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.getListDataProvider();
    }



    /**
     * Fixes list rows before display. When a row has no loaded print template: on version-7 new
     * tenants it is left alone; otherwise the legacy template with the row's printtplid_id is
     * read, and if it is missing or has no basedatafield the row gets a placeholder template
     * object, else a new print metadata record is created from the legacy data and attached to the
     * row. Rows that do have a template get a blank bizType defaulted to "0".
     */
    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject rowData = e.getRowData();
        DynamicObject printtpObj = rowData.getDynamicObject("printtplid");
        if (printtpObj == null) {
            if (ConfigConstUtil.isNewTenantOfVersion(7)){return;}

            // printtplid_id still holds the raw referenced id even when the referenced object
            // failed to load.
            Object tplId = rowData.get(PRINTTPLID_ID);
            QFilter qFilter = new QFilter("id", "=", tplId);
            BasedataProp basedataProp = (BasedataProp) rowData.getDynamicObjectType().getProperty("printtplid");
            DynamicObject printObj = new DynamicObject(basedataProp.getDynamicComplexPropertyType());
            DynamicObject formMeta = OldPrintTemplateUtil.loadSingleFromCache("id,number,name,bizappid,basedatafield,modifierid",
                    new QFilter[]{qFilter});
            // A missing legacy record or one without basedatafield cannot be converted; the
            // placeholder uses the raw id as both id and number and type "A" so the base-data
            // column has a number to show.
            if (formMeta == null || formMeta.getDynamicObject("basedatafield") == null) {
                //兼容老打印数据处理，底层保证基础资料的show number不为null，该处设置为id
                Object printtplid = rowData.get(PRINTTPLID_ID);
                printObj.set("id", printtplid);
                printObj.set("number", printtplid);
                printObj.set("type", "A");
                rowData.set("printtplid", printObj);
                return;
            }

            try {
                //将老模板打印数据转化成新模板打印
                DynamicObject metaObj = BusinessDataServiceHelper.newDynamicObject(PRINT_METEDATA);
                String number = (String) formMeta.get("number");
                // Numbers must not collide with existing print metadata: if "P001" already exists
                // the converted record is saved as "P001(old)". Only one check is made, so a
                // second collision on "P001(old)" is not looked for.
                boolean isExist = QueryServiceHelper.exists(PRINT_METEDATA, new QFilter[]{new QFilter("number", "=", number)});
                if (isExist) {
                    number += "(old)";
                }

                // Reusing the legacy id as both id and masterid means later lookups by the row's
                // printtplid_id find this new record.
                metaObj.set("id", tplId);
                //新打印元数据沿用老模板的id
                metaObj.set("masterid", tplId);
                metaObj.set("number", number);
                metaObj.set("name", formMeta.get("name"));
                DynamicObject basedatafield = formMeta.getDynamicObject("basedatafield");
                metaObj.set("formid", basedatafield.get("number"));
                metaObj.set("creator", formMeta.get("modifierid"));
                metaObj.set("modifier", formMeta.get("modifierid"));
                // Type "A" keeps the converted record marked as legacy, so hyperlinks and copy
                // still route it to the legacy designer and copy form.
                metaObj.set("type", "A");
                metaObj.set("bizappid", formMeta.get("bizappid"));
                metaObj.set("createtime", new Date());
                metaObj.set("modifytime", new Date());
                metaObj.set("status", "C");
                metaObj.set("enable", "1");
                metaObj.set("version", "1");
                // Saved once per row being packaged; after this the row's reference resolves, so
                // the conversion branch is not entered again for it.
                SaveServiceHelper.save(new DynamicObject[]{metaObj});
                //清除缓存，旧打印数据
                DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_svc_printmeta");
                cacheManager.removeByPrimaryKey(new Object[]{tplId});

                printObj.set("id", metaObj.get("id"));
                printObj.set("number", number);
                printObj.set("name", metaObj.get("name"));
                printObj.set("masterid", metaObj.get("masterid"));
                printObj.set("type", metaObj.get("type"));
                rowData.set("printtplid", printObj);
                e.setRowData(rowData);
            } catch (Exception ex) {
                log.error(ex);
            }
        } else {
            //处理bizType为空的情况
            String bizType = printtpObj.getString("bizType");
            // Rows with a loaded template but a blank bizType are shown as business type "0", one
            // of the two values billListGetEntityType keeps.
            if (StringUtils.isBlank(bizType)) {
                printtpObj.set("bizType", "0");
            }
        }
    }

    /**
     * For version-7 new tenants hides the "update" control and removes the first list column whose
     * field key is "type", matching setFilter, which hides legacy rows from those tenants.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        if (ConfigConstUtil.isNewTenantOfVersion(7)){
            getView().setVisible(false,"update");
            List<IListColumn> listColumns = args.getListColumns();
            Iterator<IListColumn> iterator = listColumns.iterator();
            while (iterator.hasNext()) {
                IListColumn column = iterator.next();
                if ("type".equals(column.getListFieldKey())){
                    iterator.remove();
                    break;
                }
            }
            args.setListColumns(listColumns);
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * 初始化树结构,只加组织节点（云）
     */
    private void initTree() {
        // The root id "root" is what isTopNodeId, getChildNodes and beforeShowBill compare against
        // to detect the top node.
        TreeNode root = new TreeNode();
        root.setText(ResManager.loadKDString("全部", "ManagePrintTplListPlugin_0", PROJECT_NAME));
        root.setId("root");
        root.setParentid("");
        root.setIsOpened(true);
        List<TreeNode> cloudNodes = getCloudNodes();
        root.setChildren(cloudNodes);
        getTreeModel().setRoot(root);
        // Selecting the root first makes the initial setFilter take the root branch and list every
        // cached application's templates.
        getTreeModel().setCurrentNodeId(root.getId());
        // isSetAll is true, so new, edit and delete are all disabled.
        setBarItemEnable(false, true);
    }

    /**
     * Loads the full cloud/application tree through CloudAppMenuDao (which also receives the page
     * cache), filters clouds and applications, prefixes every id and cuts the application children
     * so applications are leaves. Clouds left without applications are removed. Returns an empty
     * list when the loaded root has no clouds. This uses its own new TreeNodeFilter rather than
     * the page-cached one from getTreeNodeFilter.
     */
    private List<TreeNode> getCloudNodes() {
        TreeNode root = CloudAppMenuDao.getTreeIncludeAll(getPageCache(), "app", true);
        List<TreeNode> clouds = root.getChildren();
        if (clouds == null) {
            return new ArrayList(0);
        }
        TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
        clouds = treeNodeFilter.filterCloudTreeNode(clouds);
        Iterator<TreeNode> cloudIterator = clouds.iterator();
        while (cloudIterator.hasNext()) {
            TreeNode cloud = cloudIterator.next();
            // Example: cloud "83" becomes "cloud_83", and its application "12" becomes "app_12"
            // with parent id "cloud_83".
            String cloudNodeId = PREFIX_CLOUD + cloud.getId();
            cloud.setId(cloudNodeId);
            cloud.setData("cloud");
            List<TreeNode> apps = cloud.getChildren();
            apps = treeNodeFilter.filterAppTreeNode(apps);
            cloud.setChildren(apps);
            // A cloud whose application list is empty after filtering is dropped, so every kept
            // cloud has at least one application child.
            if (CollectionUtils.isEmpty(apps)) {
                cloudIterator.remove();
                continue;
            }
            Iterator<TreeNode> appIterator = apps.iterator();
            while (appIterator.hasNext()) {
                TreeNode app = appIterator.next();
                String appNodeId = PREFIX_APP + app.getId();
                app.setId(appNodeId);
                app.setParentid(cloudNodeId);
                app.setData("app");
                // Application nodes are leaves; getChildNodes also returns an empty list for them.
                app.setChildren(null);
            }
        }
        return clouds;
    }


    /**
     * Creates a TreeNodeFilter once per page and keeps it as JSON in the page cache; each later
     * call deserializes a new instance from that JSON, so changes made to a returned instance are
     * not written back.
     */
    private TreeNodeFilter getTreeNodeFilter() {
        String treeNodeFilterJson = getPageCache().get("treeNodeFilter");
        if (StringUtils.isBlank(treeNodeFilterJson)) {
            TreeNodeFilter treeNodeFilter = new TreeNodeFilter();
            getPageCache().put("treeNodeFilter", SerializationUtils.toJsonString(treeNodeFilter));
            return treeNodeFilter;
        }
        return SerializationUtils.fromJsonString(treeNodeFilterJson, TreeNodeFilter.class);
    }

    /**
     * Supplies children for refreshNode and search. The root returns its current clouds,
     * rebuilding them through getCloudNodes when it has none; a cloud node returns its
     * applications from getAppNodes using the raw cloud id; every other node returns an empty
     * list.
     */
    private List<TreeNode> getChildNodes(String parentId) {
        TreeNode root = getTreeModel().getRoot();
        //根节点
        if (StringUtils.equals(parentId, root.getId())) {
            //不存在子节点
            if (CollectionUtils.isEmpty(root.getChildren())) {
                return getCloudNodes();
            }
            return root.getChildren();
        }
        //云
        if (parentId.startsWith(PREFIX_CLOUD)) {
            // "cloud_83" becomes "83", the raw id getAppNodes queries with.
            String cloudId = StringUtils.substringAfter(parentId, "_");
            return getAppNodes(cloudId);
        }
        //业务领域 没有子节点
        return new ArrayList(0);
    }

    //查询当前云下面的业务应用
    private List<TreeNode> getAppNodes(String cloudNodeId) {
        // Asks for the subsystem tree of this single cloud; the first child of the returned root
        // is taken as that cloud and its children as the applications.
        TreeNode root = (TreeNode) BizAppServiceHelp.getSubsysTree(new String[]{cloudNodeId}, null, null, "app", true, false, true);
        List<TreeNode> clouds = null;
        if (root != null) {
            clouds = root.getChildren();
        }
        if (clouds == null || clouds.isEmpty()) {
            return new ArrayList<>();
        }
        List<TreeNode> apps = clouds.get(0).getChildren();
        if (apps == null || apps.isEmpty()) {
            return new ArrayList<>();
        }

        // Filtered with the page-cached TreeNodeFilter before ids are rewritten.
        apps = getTreeNodeFilter().filterAppTreeNode(apps);
        for (TreeNode app : apps) {
            if (app != null) {
                String appNodeId = PREFIX_APP + app.getId();
                app.setId(appNodeId);
                // The parameter holds a raw cloud id, so the parent id is rebuilt with the prefix:
                // "83" gives "cloud_83", the id of the cloud node in the tree.
                app.setParentid(PREFIX_CLOUD + cloudNodeId);
                app.setData("app");
            }
        }
        return apps;
    }

    /**
     * With isSetAll true, all three buttons take the given state; otherwise new takes it and edit
     * and delete take the opposite, so (true, false) enables new and disables edit and delete.
     */
    private void setBarItemEnable(boolean enable, boolean isSetAll) {
        if (isSetAll) {
            getView().setEnable(enable, BTN_NEW, BTN_EDIT, BTN_DELETE);
        } else {
            getView().setEnable(enable, BTN_NEW);
            getView().setEnable(!enable, BTN_EDIT, BTN_DELETE);
        }
    }

    //用户未设置过提示配置时，提示使用客户端
    @Override
    public void afterCreateNewData(EventObject e) {
        // Only a missing setting (null) triggers the tip; any stored value suppresses it.
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), NOTIFY_UNIQUE_KEY);
        if (null == setting) {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // Pages opened with a show parameter that is not a list parameter never show the tip.
            if (!(showParameter instanceof ListShowParameter)) {
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
            //非查找方式打开
            if (!listShowParameter.isLookUp()) {
                //提示去客户端
                FormShowParameter parameter = new FormShowParameter();
                // Non-modal, so the template list stays usable while the guide is open.
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                parameter.setFormId("bos_clientguide_tips");
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * Lazily supplies the children of the node being expanded through getChildNodes.
     */
    @Override
    public void refreshNode(RefreshNodeEvent e) {
        String nodeId = e.getNodeId().toString();
        List<TreeNode> childNodes = getChildNodes(nodeId);
        e.setChildNodes(childNodes);
    }

    /**
     * Turns off expand-on-click, stores the clicked node id in the page cache under "nodeId",
     * reloads that node's children, and only then hands the click to the base class.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent treenodeevent) {
        getTreeModel().setNodeClickExpand(false);
        String nodeId = treenodeevent.getNodeId().toString();
        getPageCache().put("nodeId", nodeId);
        getTreeModel().refreshNode(nodeId);
        super.treeNodeClick(treenodeevent);
    }

    /**
     * Cancels the platform's own tree-derived list filter so only the node filter built in
     * setFilter narrows the list.
     */
    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        e.setCancel(true);
    }

    //是否是最上层节点
    private boolean isTopNodeId(String currNodeId) {
        // True only for the node whose id equals the root id set in initTree.
        return currNodeId.equals(getTreeModel().getRoot().getId());
    }

    /**
     * Opens the template designer from the list hyperlink. Query permission is required, otherwise
     * an exception is thrown. Unless the page is opened as the F7 list form, the current row's
     * printtplid_id and type are loaded: type "B" opens the new print designer, anything else the
     * legacy form designer. The default hyperlink action is always cancelled, so the bill form
     * itself never opens from the link.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        boolean isHasPermisson = checkPagePermission("47150e89000000ac");
        if (isHasPermisson == false) {
            throw new KDBizException(ResManager.loadKDString("没有查询权限，请添加权限后再试。", "ManagePrintTplListPlugin_1", PROJECT_NAME));
        }
        //F7 查看不进入模板设计器
        FormConfig formConfig = this.getView().getFormShowParameter().getFormConfig();
        if (formConfig == null || !"bos_listf7".equals(formConfig.getEntityTypeId())) {
            BillList billList = this.getView().getControl(BILLLISTAP);
            ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
            // List primary keys are read as Long here; a non-Long key would fail at the cast.
            Long pkid = (Long) listSelectedRow.getPrimaryKeyValue();
            DynamicObject infoObj = BusinessDataServiceHelper.loadSingle(pkid, BOS_MANAGEPRINTTPL, "printtplid_id,type");
            String tplId = infoObj.getString("printtplid_id");
            String printType = infoObj.getString("type");
            // The type decides the designer: "B" for new-format templates, everything else,
            // including legacy "A", for gotoOldPrintDesigner.
            if("B".equals(printType)){
                gotoPrintDesigner(tplId);
            }else{
                gotoOldPrintDesigner(tplId);
            }
        }
        evt.setCancel(true);
    }

    /**
     * When a bill form node is current (neither prefix appears in its id and it is not the root),
     * the new bill is opened with that form id as billformid and tree_parent_id cleared; cloud,
     * application and root nodes leave the parameter unchanged.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter param = (BillShowParameter) e.getParameter();
        String currentNodeId = getTreeModel().getCurrentNodeId().toString();
        String rootId = getTreeModel().getRoot().getId();
        if (!currentNodeId.contains(PREFIX_CLOUD) && !currentNodeId.contains(PREFIX_APP) && !rootId.equals(currentNodeId)) {
            param.setCustomParam("tree_parent_id", null);
            param.setCustomParam("billformid", currentNodeId);
        }
    }

    /**
     * Dispatches the donothing_* operations once they have finished. Upgrade and new open modal
     * forms given the current node id without prefixes; delete, copy, import and export call their
     * handlers. Nothing happens when the operation has no result or did not succeed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if(evt.getOperationResult() == null || !evt.getOperationResult().isSuccess()){
            return;
        }
        if("donothing_upgrade".equals(operateKey)){
            //旧模板升级
            String currentNodeId = getTreeModel().getCurrentNodeId().toString();
            FormShowParameter parameter = new FormShowParameter();
            // Both prefixes are removed wherever they appear: "app_12" gives "12", "cloud_83"
            // gives "83", and the root id "root" passes through unchanged.
            String curNodeId = currentNodeId.replace("app_","");
            curNodeId = curNodeId.replace("cloud_","");
            parameter.getCustomParams().put("currentNodeId",curNodeId);
            parameter.setFormId("bos_tpl_update_tool");
            CloseCallBack callBack = new CloseCallBack(this, UPDATE_OLD_PRINT_TPL);
            parameter.setCloseCallBack(callBack);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("模板升级", "ManagePrintTplListPlugin_31", PROJECT_NAME));
            getView().showForm(parameter);
        }else if("donothing_new".equals(operateKey)){
            String currentNodeId = getTreeModel().getCurrentNodeId().toString();
            FormShowParameter parameter = new FormShowParameter();
            String curNodeId = currentNodeId.replace("app_","");
            curNodeId = curNodeId.replace("cloud_","");
            parameter.getCustomParams().put("currentNodeId",curNodeId);
            parameter.setFormId("bos_newtpl_guide");
            // The createPrintTemplate callback is handled in closedCallBack, which refreshes the
            // list and opens the designer for the new template.
            CloseCallBack callBack = new CloseCallBack(this, "createPrintTemplate");
            parameter.setCloseCallBack(callBack);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCaption(ResManager.loadKDString("创建打印模板", "ManagePrintTplListPlugin_2", PROJECT_NAME));
            getView().showForm(parameter);
        }else if("donothing_delete".equals(operateKey)){
            deleteInfo();
        }else if("donothing_copy".equals(operateKey)){
            copyPrintTemplate();
        }else if("donothing_import".equals(operateKey)){
            doImport();
        }else if("donothing_export".equals(operateKey)){
            doExport();
        }
    }

    /**
     * Toolbar item clicks. Set-default and undo-default go through setTblDefaultState with the
     * message to show when the template is disabled; importsetting opens the template type form;
     * for disable and enable this handler only writes the operation log for the selected rows.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("tblsetdefault".equals(itemKey)) {
            setTblDefaultState(itemKey, ResManager.loadKDString("当前模板为禁用状态，无法设置为默认模板。", "ManagePrintTplListPlugin_5", PROJECT_NAME), "ManagePrintTplListPlugin_5");
        } else if ("tblsetundefault".equals(itemKey)) {
            setTblDefaultState(itemKey, ResManager.loadKDString("当前模板为禁用状态，无法撤销默认模板。", "ManagePrintTplListPlugin_6", PROJECT_NAME), "ManagePrintTplListPlugin_6");
        } else if ("importsetting".equals(itemKey)) {
            showPrintTplType();
        }else if("tbldisable".equals(itemKey)){
            //记录操作日志 打印模板禁用
            BillList billList = this.getView().getControl(BILLLISTAP);
            // The log is written from the rows selected at click time.
            PrintOpLogUtils.addLog(getView(),billList.getSelectedRows(),PrintOpLogMsgEnum.TPL_DISABLE);
        }else if("tblenable".equals(itemKey)){
            //记录操作日志 打印模板启用
            BillList billList = this.getView().getControl(BILLLISTAP);
            PrintOpLogUtils.addLog(getView(),billList.getSelectedRows(),PrintOpLogMsgEnum.TPL_ENABLE);
        }
    }


    /**
     * Opens the template type form as a modal without a close callback, so nothing runs here when
     * it closes.
     */
    private void showPrintTplType() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bos_printtpltype");
        OpenStyle style = new OpenStyle();
        style.setShowType(ShowType.Modal);
        showParameter.setOpenStyle(style);
        getView().showForm(showParameter);
    }

    /**
     * Handles forms returning to this page. Create and copy return a map whose "printV" picks the
     * designer: "B" opens the new designer with "tplId", otherwise the legacy designer opens with
     * "id" after its cached record is evicted. Both refresh the list first. A null return, such as
     * a form closed without finishing, does nothing. Import only refreshes; the upgrade tool
     * narrows the list to its new template ids.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if("createPrintTemplate".equals(e.getActionId()) || "copyPrintTemplate".equals(e.getActionId())){
            Map<String,String> returnData = (Map<String, String>) e.getReturnData();
            if(returnData != null){
                String tplId = returnData.get("tplId");
                String printV = returnData.get("printV");
                // Only "B" is treated as a new-format template; any other value, including a
                // missing one, takes the legacy path.
                if("B".equals(printV)){
                    //刷新一次
                    getTreeListView().refresh();
                    gotoPrintDesigner(tplId);
                }else{
                    tplId = returnData.get("id");
                    // Evicting the old cache entry makes the legacy designer and the list read the
                    // just-created record instead of a stale copy.
                    DataEntityCacheManager cacheManager = new DataEntityCacheManager("t_svc_printmeta");
                    cacheManager.removeByPrimaryKey(new Object[]{tplId});
                    getTreeListView().refresh();
                    gotoOldPrintDesigner(tplId);
                }
            }
        } else if("doImport".equals(e.getActionId())){
            //刷新一次
            getTreeListView().refresh();
        }else if(UPDATE_OLD_PRINT_TPL.equals(e.getActionId())){
            Map<String, List<String>> returnData = (Map<String, List<String>>)e.getReturnData();
            refreshBillDataAfterUpdateTpl(returnData);
        }
    }

    /**
     * 模板升级后，根据新模板id过滤刷新列表数据。
     */
    private void refreshBillDataAfterUpdateTpl(Map<String, List<String>> returnData) {
        getView().getControl(BILLLISTAP);
        List<String> newTplIds;
        // A null return map makes get throw; that exception is caught, its message logged at info
        // level, and the list is left as it was.
        try {
            newTplIds = returnData.get("newTplIds");
        }catch (Exception ex){
            log.info(ex.getMessage());
            return;
        }
        BillList billList = this.getView().getControl(BILLLISTAP);
        QFilter filter = new QFilter("printtplid","in",newTplIds);
        // Stored in the field so setFilter applies it on this refresh and on every later refresh
        // of this page.
        qFilter = filter;
        billList.refresh();
    }

    /**
     * 导出
     */
    private void doExport() {
        // Exports the selected new-format templates as a file download. Legacy, orphaned and
        // system-preset templates block the export with a tip, as does a selection above 1000. The
        // export URL is downloaded only after the operation log is written.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows.isEmpty()){
            this.getView().showTipNotification(ResManager.loadKDString("请选择模板导出。", "ManagePrintTplListPlugin_8", PROJECT_NAME));
            return;
        }
        //筛选旧的打印配置方案，不支持导出当选择中有旧打印配置方案的说明失败
        Map<String, List<String>> classifyMap = classifyPackTplId();
        // The deletion classification is reused: the two new-format lists together cover every
        // selected row that has a new-format template.
        List<String> newCanDelTplIds = classifyMap.get("newCanDelTplIds"),
                newTplCannotDelNumbers = classifyMap.get("newTplCannotDelNumbers");
        List<String> tplidList = new ArrayList<String>(10);
        tplidList.addAll(newCanDelTplIds);
        tplidList.addAll(newTplCannotDelNumbers);
        // Any selected row outside the two new-format lists blocks the export; for example 3
        // selected rows with 2 new-format templates give 2 against 3 and the legacy message.
        // Orphaned rows land outside these lists too and get the same message.
        if(selectedRows.size() != tplidList.size()){
            this.getView().showTipNotification(ResManager.loadKDString("旧模板不支持导出。", "ManagePrintTplListPlugin_9", PROJECT_NAME));
            return;
        }
        //过滤掉预置打印模板，提示预置打印模板不支持导出
        if(newTplCannotDelNumbers.size() != 0){
            this.getView().showTipNotification(String.format(ResManager.loadKDString("系统预置模板不支持导出：%s。", "ManagePrintTplListPlugin_35", PROJECT_NAME),StringUtils.join(newTplCannotDelNumbers.toArray(),"，")));
            return;
        }
        // Preset templates were rejected just above, so tplidList now holds only exportable ids.
        if(tplidList.size() > 1000){
            this.getView().showTipNotification(ResManager.loadKDString("最大支持导出1000个模板。", "ManagePrintTplListPlugin_33", PROJECT_NAME));
            return;
        }
        try {
            // A failure in the export call or in logging shows a generic export error and nothing
            // is downloaded.
            String url = tplImpExp.doExport(tplidList, 5 * 1000);
            //记录操作日志 打印模板导出
            PrintOpLogUtils.addLog(this.getView(),selectedRows,PrintOpLogMsgEnum.TPL_EXPORT);
            this.getView().download(url);
        }catch (Exception e){
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("模板导出失败。", "ManagePrintTplListPlugin_10", PROJECT_NAME));
        }
    }

    /**
     * 导入
     */
    private void doImport() {
        // Opens the import form as a modal for print templates; its close callback "doImport"
        // makes closedCallBack refresh the list.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_import_printtpl");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("TplType", TplType.PrintTpl);
        CloseCallBack callBack = new CloseCallBack(this, "doImport");
        parameter.setCloseCallBack(callBack);
        getView().showForm(parameter);
    }

    /**
     * Sets or clears the default flag of one selected template. Edit permission is required,
     * otherwise an exception is thrown. No selection returns silently and more than one row shows
     * a tip. A row whose template object is missing shows errDataMsg, a disabled template the
     * given description, and a request that matches the current state a tip. Otherwise updateInfo
     * writes the change, the list is refreshed, the focus row reselected, and a success message
     * and operation log are produced.
     */
    private void setTblDefaultState(String itemKey, String description, String resourceID) {

        boolean isHasPermisson = checkPagePermission("4715a0df000000ac");
        if (isHasPermisson == false) {
            throw new KDBizException(ResManager.loadKDString("您没有“编辑”权限，请添加权限后再试。", "ManagePrintTplListPlugin_11", PROJECT_NAME));
        }
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // An empty selection returns without any message.
        if (selectedRows.isEmpty()) {
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选中一行。", "ManagePrintTplListPlugin_12", PROJECT_NAME));
            return;
        }
        // The focus row is read before the refresh so the same row can be selected again
        // afterwards.
        int focusRow = billList.getEntryState().getFocusRow();
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Long pkid = (Long) listSelectedRow.getPrimaryKeyValue();

        // The management row is read through the cache; if it cannot be loaded the method returns
        // silently.
        Map<Object, DynamicObject> cacheObjs = BusinessDataServiceHelper.loadFromCache(new Object[]{pkid}, BOS_MANAGEPRINTTPL);
        DynamicObject infoObj = cacheObjs.get(pkid);
        if (infoObj == null) {
            return;
        }
        //对应的模板数据已被删除场景异常处理
        Object printtplid = infoObj.get("printtplid");
        // A null printtplid means the referenced template data was deleted while the management
        // row remains.
        if(printtplid == null){
            getView().showMessage(errDataMsg);
            return;
        }
        String formId = infoObj.getString("billformId_id");
        // Enable and default state are read with fresh queries rather than from the cached row.
        boolean tplEnable = getTplEnable(pkid);
        if (tplEnable == false) {
            this.getView().showErrorNotification(ResManager.loadKDString(description, resourceID, PROJECT_NAME));
            return;
        }
        // Each default check runs its own query through getIsdefault.
        if (getIsdefault(pkid) == true && ("tblsetdefault").equals(itemKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("已经为默认模板状态。", "ManagePrintTplListPlugin_13", PROJECT_NAME));
            return;
        }
        if (getIsdefault(pkid) == false && ("tblsetundefault").equals(itemKey)) {
            this.getView().showTipNotification(ResManager.loadKDString("已经为非默认模板状态。", "ManagePrintTplListPlugin_14", PROJECT_NAME));
            return;
        }
        // formId is the row's bill form; updateInfo uses it to clear the default flag on the
        // form's other templates.
        updateInfo(pkid, formId, itemKey);
        //更新界面并重新选中原焦点行
        getTreeListView().refresh();
        // Reselects the focus row captured before the refresh.
        billList.selectRows(focusRow);
        if ("tblsetdefault".equals(itemKey)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("设为默认模板成功。", "ManagePrintTplListPlugin_15", PROJECT_NAME));
            //记录操作日志 打印模板设为默认
            PrintOpLogUtils.addLog(this.getView(), selectedRows, PrintOpLogMsgEnum.TPL_SET_DEFAULT);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("撤销默认模板成功。", "ManagePrintTplListPlugin_16", PROJECT_NAME));
            PrintOpLogUtils.addLog(this.getView(), selectedRows, PrintOpLogMsgEnum.TPL_SET_UN_DEFAULT);
        }
    }


    /**
     * Queries the enable field of the management row with this id; true only when the value is
     * "1". setTblDefaultState calls it before changing the default flag.
     */
    public boolean getTplEnable(Long pkid) {
        boolean enable = false;
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "=", pkid);
        DynamicObject infoObj = QueryServiceHelper.queryOne(BOS_MANAGEPRINTTPL, "enable", qFilters);
        String tplenable = (String) infoObj.get("enable");
        if (tplenable.equals("1")) {
            enable = true;
        }
        return enable;
    }

    /**
     * Queries the boolean isdefault field of the management row with this id; setTblDefaultState
     * uses it to refuse setting a template that is already default or clearing one that is not.
     */
    public boolean getIsdefault(Long pkid) {
        boolean isdefault = false;
        QFilter[] qFilters = new QFilter[1];
        qFilters[0] = new QFilter("id", "=", pkid);
        DynamicObject infoObj = QueryServiceHelper.queryOne(BOS_MANAGEPRINTTPL, "isdefault", qFilters);
        Boolean tplIsDefault = (Boolean) infoObj.get("isdefault");

        if (tplIsDefault == true) {
            isdefault = true;
        }
        return isdefault;
    }

    /**
     * Opens the new print designer in a new window, passing the template id and the PrintTpl
     * template type; used for type "B" templates from the hyperlink and after create or copy.
     */
    private void gotoPrintDesigner(String id) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IDE_PRINTDESIGNER);
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("tplType", TplType.PrintTpl.toString());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        getView().showForm(parameter);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
    }

    /**
     * Opens a legacy template in the form designer. The form's owning application comes from the
     * business unit relation entity, and the legacy page through OldPrintTemplateUtil supplies the
     * number and model type. A missing relation shows an error notification and a missing page
     * shows errDataMsg; in either case no designer opens.
     */
    private void gotoOldPrintDesigner(String id) {
        //根据页面id，在业务单元关联表中找到所属业务应用
        QFilter qFormId = new QFilter("form", "=", id);
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, "bizapp,bizunit", new QFilter[]{qFormId});
        if (StringUtils.isBlank(pageRelInfo)) {
            getView().showErrorNotification(ResManager.loadKDString("关联的单据不存在或已被删除。", "ManagePrintTplListPlugin_18", PROJECT_NAME));
            return;
        }
        String appId = pageRelInfo.getString("bizapp");
        //查询模版
        DynamicObject pageInfo = OldPrintTemplateUtil.loadSingleFromCache(id);
        if (pageInfo == null) {
            getView().showMessage(errDataMsg);
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_formdesigner");
        parameter.setCustomParam("id", id);
        parameter.setCustomParam("number", pageInfo.get("number"));
        parameter.setCustomParam("bizappid", appId);
        // Model type and model version go as client parameters so the designer loads the matching
        // domain model.
        parameter.setClientParam(MODELTYPE, pageInfo.get(MODELTYPE));
        parameter.setClientParam("modelver", DomainModelType.getVersion());
        parameter.getOpenStyle().setShowType(ShowType.NewWindow);
        getView().showForm(parameter);
    }


    /**
     * Checks the current user's function permission on bos_manageprinttpl for the given permission
     * item, with organization 0L; only a result of 1 counts as granted.
     */
    private static boolean checkPagePermission(String permissionItemId) {
        long userId = Long.parseLong(RequestContext.get().getUserId());
        int flag = PermissionServiceHelper.checkFunctionPermission(userId, 0L, BOS_MANAGEPRINTTPL, permissionItemId);
        boolean isHasPermission = flag == 1;
        return isHasPermission;
    }

    /**
     * 复制模板,根据选中字段配置id获取旧配置id
     */
    private void copyPrintTemplate() {
        // Exactly one selected row is required; empty and multi-row selections get a tip.
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要复制的模板。", "ManagePrintTplListPlugin_19", PROJECT_NAME));
            return;
        }
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。", "ManagePrintTplListPlugin_34", PROJECT_NAME));
            return;
        }
        ListSelectedRow listSelectedRow = selectedRows.get(0);
        Long pkid = (Long) listSelectedRow.getPrimaryKeyValue();
        // The row is read from cache; a missing row or missing template object stops with a
        // message.
        DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(pkid,BOS_MANAGEPRINTTPL);
        if(obj == null){
            this.getView().showTipNotification(ResManager.loadKDString("单据不存在不能复制。", "ManagePrintTplListPlugin_30", PROJECT_NAME));
            return;
        }
        DynamicObject printMeta = obj.getDynamicObject("printtplid");
        if(printMeta == null){
            this.getView().showMessage(errDataMsg);
            return;
        }
        // Legacy templates ("A", any case) use the developer portal copy form; all other types use
        // bos_copyprinttpl with the original template id. Both copy forms return through the
        // copyPrintTemplate callback, which closedCallBack handles the same way as create.
        String tplType = printMeta.getString("type");
        if("A".equalsIgnoreCase(tplType)){
            // Legacy copying is refused entirely when old printing is switched off.
            if(ConfigConstUtil.isOldPrintClose()){
                String msg = ResManager.loadKDString("旧模板不支持复制。", "ManagePrintTplListPlugin_20", PROJECT_NAME);
                this.getView().showTipNotification(msg);
                return;
            }
            String currentIsv = ISVService.getISVInfo().getId();

            // Copying a legacy template requires a registered developer in this data center;
            // otherwise an exception is thrown.
            if(StringUtils.isBlank(currentIsv)){
                String errorMsg = ResManager.loadKDString("当前数据中心未注册开发商，请用超级管理员账号登录并注册开发商。","ManagePrintInfoListEdit_0", PROJECT_NAME);
                throw new KDBizException(errorMsg);
            }

            String tplId = obj.getString("printtplid_id");
            String bizUnitId = getUnitId(tplId);
            String bizAppId = getAppId(tplId);
            // The dotted path reads the number through the referenced template object.
            String number = (String)obj.get("printtplid.number");
            Map<String, Object> map = new HashMap<>();
            // The devportal copy form receives the template id as bizentity and the unit and
            // application it belongs to; getUnitId and getAppId return an empty string when no
            // relation row exists.
            map.put("modeltype","PrintModel");
            map.put("bizunitid",bizUnitId);
            map.put("bizappid",bizAppId);
            map.put("bizentity",tplId);
            map.put("number",number);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_devp_copyprinttpl");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParams(map);
            CloseCallBack callBack = new CloseCallBack(this, "copyPrintTemplate");
            parameter.setCloseCallBack(callBack);
            getView().showForm(parameter);
        }else{
            String tplId = obj.getString("printtplid_id");
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("bos_copyprinttpl");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            Map<String,Object> customParam = new HashMap<>();
            customParam.put("oriTplId",tplId);
            parameter.setCustomParams(customParam);
            CloseCallBack callBack = new CloseCallBack(this, "copyPrintTemplate");
            parameter.setCloseCallBack(callBack);
            getView().showForm(parameter);
        }

    }


    /**
     * 获取单元id
     */
    private String getUnitId(String formId) {
        // Looks up the business unit related to this form id; returns an empty string when no
        // relation row is found.
        String unitId = "";
        QFilter qFormId = new QFilter("form", "=", formId);
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, "bizunit", new QFilter[]{qFormId});
        if (!StringUtils.isBlank(pageRelInfo)) {
            unitId = pageRelInfo.getString("bizunit");
        }
        return unitId;
    }

    /**
     * Looks up the application related to this form id; returns an empty string when no relation
     * row is found.
     */
    private String getAppId(String formId) {
        String appId = "";
        QFilter qFormId = new QFilter("form", "=", formId);
        DynamicObject pageRelInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, "bizapp", new QFilter[]{qFormId});
        if (!StringUtils.isBlank(pageRelInfo)) {
            appId = pageRelInfo.getString("bizapp");
        }
        return appId;

    }

    /**
     * 置默认或撤销默认
     */
    private void updateInfo(Long id, String billFormId, String itemKey) {

        // Two parameterized updates on the management table: one sets this row's fisdefault, the
        // other sets fisdefault on every other row of the same bill form.
        String UPDATEOTHER_SQL = "update %s set  fisdefault = ? where fbillformid = ? and fid <> ?";
        String UPDATE_SQL = "update %s set  fisdefault = ? where fid = ?";
        String sql = String.format(UPDATE_SQL, TABLENAME);
        // Setting default writes "1" on the row and "0" on the others, so a bill form keeps one
        // default template. Example: rows 1, 2, 3 of one form with 2 as default; setting 3 writes
        // "1" on row 3 and "0" on rows 1 and 2.
        String fisdefaultSelf = "1";
        String fisdefaultOther = "0";

        SqlParameter[] params = new SqlParameter[2];
        // Undoing default writes "0" on this row only; the other-rows statement is not executed in
        // that case.
        if ("tblsetundefault".equals(itemKey)) {
            fisdefaultSelf = "0";
            fisdefaultOther = "0";
        }
        //设置本条记录的默认状态
        params[0] = new SqlParameter("fisdefault", Types.CHAR, fisdefaultSelf);
        params[1] = new SqlParameter("fid", Types.BIGINT, id);

        //如果设为默认，其他本实体下面的关联设置进行默认状态的取消
        String otherSql = String.format(UPDATEOTHER_SQL, TABLENAME);
        SqlParameter[] otherParams = new SqlParameter[3];
        otherParams[0] = new SqlParameter("fisdefault", Types.CHAR, fisdefaultOther);
        otherParams[1] = new SqlParameter("fbillformid", Types.VARCHAR, billFormId);
        otherParams[2] = new SqlParameter("fid", Types.BIGINT, id);

        // Both statements run inside one TX.required handle.
        try (TXHandle txHandle = TX.required()) {
            DB.execute(DBRoute.basedata, sql, params);
            // The other-rows update runs only when setting default.
            if ("tblsetdefault".equals(itemKey)) {
                DB.execute(DBRoute.basedata, otherSql, otherParams);
            }
        } catch (Throwable ex) {
            // Platform KDException and OrmException propagate unchanged; any other error is
            // wrapped in a KDException with the SQL error code and the original message.
            if (ex instanceof KDException) {
                throw (KDException) ex;
            }
            if (ex instanceof OrmException) {
                throw (OrmException) ex;
            }
            throw new KDException(ex, BosErrorCode.sQL, new Object[]{String.format("Error:%s.", ex.getMessage())});
        }
    }

    /**
     * Asks for delete confirmation with OK/Cancel under callback id "deleteTpls"; an empty or null
     * selection shows a tip instead and nothing is deleted.
     */
    private void deleteInfo() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows != null && !selectedRows.isEmpty()){
            getView().showConfirm(ResManager.loadKDString("删除当前模板，将无法恢复，确认要删除当前模板吗？", "ManagePrintTplListPlugin_22", PROJECT_NAME), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("deleteTpls", this));
        }else{
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的模板。", "ManagePrintTplListPlugin_21", PROJECT_NAME));
            return;
        }

    }

    /**
     * Runs deleteTpls only for the "deleteTpls" callback and only when the result equals
     * MessageBoxResult.Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (callBackId.equals("deleteTpls") && event.getResult().equals(MessageBoxResult.Yes)) {
            deleteTpls();
        }
    }

    /**
     * 删除当前选择中的数据
     *
     */
    private void deleteTpls() {
        //编号数据查询与相关业务验证
        Map<String,List<String>> classifyMap = classifyPackTplId();
        // The five lists from classifyPackTplId together cover every selected row, so their sizes
        // add up to the number of rows being deleted.
        List<String> newTplCannotDelNumbers = classifyMap.get("newTplCannotDelNumbers");
        List<String> newCanDelTplIds = classifyMap.get("newCanDelTplIds");
        List<String> oldCanDelTplIds = classifyMap.get("oldCanDelTplIds");
        List<String> oldNotDelTplIds = classifyMap.get("oldNotDelTplIds");
        List<String> unusualCanDelTplIds = classifyMap.get("unusualCanDelTplIds");
        //设置提示的总数量
        int count = newCanDelTplIds.size() + oldCanDelTplIds.size() + oldNotDelTplIds.size() + unusualCanDelTplIds.size() + newTplCannotDelNumbers.size();
        //删除可删除的数据，统计成功删除的数据
        int newDelSuccess = deleteNewTpls(newCanDelTplIds);
        // Each group has its own delete method and returns how many it removed; preset and refused
        // legacy templates are never deleted.
        int oldDelSuccess = deleteOldTpls(oldCanDelTplIds);
        int unusualSuccess = deleteUnusualTpls(unusualCanDelTplIds);
        int successCount = newDelSuccess + oldDelSuccess + unusualSuccess;
        // Full success only when every selected row was deleted. Example: 5 selected, 3 new-format
        // deleted and 2 preset refused gives 3 against 5, so the result dialog is shown with the
        // two preset numbers.
        if (successCount == count) {
            getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "ManagePrintTplListPlugin_23", PROJECT_NAME));
            BillList billList = this.getView().getControl(BILLLISTAP);
            // The operation log is written from the list's current selection after the deletion.
            PrintOpLogUtils.addLog(this.getView(),billList.getSelectedRows(),PrintOpLogMsgEnum.TPL_DELETE);
        } else {
            List<String> failNumbers = new ArrayList<String>(10);
            failNumbers.addAll(oldNotDelTplIds);
            failNumbers.addAll(newTplCannotDelNumbers);
            // The refused list combines legacy numbers owned by another developer and new-format
            // preset numbers.
            showDelErrorInfo(count, successCount, failNumbers);

        }
        // The list is refreshed whether or not every deletion succeeded.
        getView().invokeOperation("refresh");
    }

    /**
     * 打印配置方案 进行分类
     */
    private Map<String, List<String>> classifyPackTplId() {
        // Sorts the selected rows into five lists. Rows without a template object go to
        // unusualCanDelTplIds with their raw printtplid_id. Type "B" rows are deletable by id when
        // their isv is blank or the current one and tpltype is not "1"; otherwise their number is
        // refused. Every other type is legacy and is checked against the form metadata. Deletable
        // lists hold ids, refused lists hold numbers for messages.
        Map<String,List<String>> classifyMap = new HashMap<String,List<String>>();
        List<String> newTplCannotDelNumbers = new ArrayList<String>(), newCanDelTplIds = new ArrayList<String>(),oldCanDelTplIds = new ArrayList<String>(),oldNotDelTplIds = new ArrayList<String>(), unusualCanDelTplIds = new ArrayList<String>();
        DynamicObjectCollection collection = getSelectRows();
        List<String> oldTplIds = new ArrayList<String>(10);
        for(DynamicObject obj : collection){
            DynamicObject tplObj = obj.getDynamicObject("printtplid");
            if(tplObj == null){
                // An orphaned row is still deleted, using the raw id its management row refers to.
                unusualCanDelTplIds.add(obj.getString("printtplid_id"));
                continue;
            }
            String printType = tplObj.getString("type");
            String tplId = tplObj.getString("id");
            String tplNumber = tplObj.getString("number");
            // Only type "B" counts as a new-format template; everything else is checked as legacy
            // below.
            if("B".equals(printType)){
                String isv = obj.getString("printtplid.isv");
                String tplType = obj.getString("printtplid.tpltype");
                //isv为空或者为当前isv
                if(StringUtils.isBlank(isv) || isv.equals(ISVService.getISVInfo().getId())){
                    //模板类型为预制，不可删除
                    if("1".equals(tplType)){
                        // tpltype "1" marks a system-preset template, which is never deletable,
                        // even for its own developer.
                        newTplCannotDelNumbers.add(tplNumber);
                    }else{
                        newCanDelTplIds.add(tplId);
                    }
                }else{
                    newTplCannotDelNumbers.add(tplNumber);
                }
            }else{
                oldTplIds.add(tplId);
            }
        }
        // Legacy ids are looked up in bos_formmeta in one cached load; ids not found there are
        // deletable.
        if(!oldTplIds.isEmpty()){
            //判断打印配置方案isv是否在合作伙伴中存在
            Map<Object, DynamicObject> oldMap = BusinessDataServiceHelper.loadFromCache("bos_formmeta","id,isv,number",new QFilter[]{new QFilter("id","in",oldTplIds.toArray())});
            for (String oldTplId : oldTplIds) {
                if (oldMap.containsKey(oldTplId)) {
                    DynamicObject dynamicObject = oldMap.get(oldTplId);
                    String currentIsv = ISVService.getISVInfo().getId();
                    // When the current developer id equals the fixed id compared here, every
                    // legacy template found is deletable; any other developer may delete only
                    // legacy templates whose metadata isv matches its own id.
                    boolean isKingdee = StringUtils.equals(currentIsv, "kingdee");
                    //如果不是产品人员
                    if (!isKingdee) {
                        // String.valueOf turns a null isv into the text "null" before the
                        // case-insensitive comparison.
                        if (String.valueOf(dynamicObject.getString("isv")).equalsIgnoreCase(currentIsv)) {
                            oldCanDelTplIds.add(oldTplId);
                        }else{
                            oldNotDelTplIds.add(dynamicObject.getString("number"));
                        }
                    }else{
                        oldCanDelTplIds.add(oldTplId);
                    }
                }else{
                    oldCanDelTplIds.add(oldTplId);
                }
            }
        }
        classifyMap.put("newCanDelTplIds",newCanDelTplIds);
        classifyMap.put("oldCanDelTplIds",oldCanDelTplIds);
        classifyMap.put("oldNotDelTplIds",oldNotDelTplIds);
        classifyMap.put("unusualCanDelTplIds",unusualCanDelTplIds);
        classifyMap.put("newTplCannotDelNumbers",newTplCannotDelNumbers);
        return classifyMap;
    }

    /**
     * Re-queries the list data for the selected rows so dotted fields such as printtplid.isv and
     * printtplid.tpltype are loaded for classification.
     */
    private DynamicObjectCollection getSelectRows(){
        ListView listview = (ListView)this.getView();
        ListSelectedRowCollection selectedRows = listview.getSelectedRows();
        BillList billList = this.getView().getControl(BILLLISTAP);
        QueryResult queryResult = billList.queryDataBySelectedRows(selectedRows);
        return queryResult.getCollection();
    }

    /**
     * 删除未正常关联打印元数据的记录。
     */
    private int deleteUnusualTpls(List<String> unusualCanDelTplIds) {
        // Deletes print metadata by id, then print resources and management rows by printtplid,
        // without a surrounding transaction. The count returned is the number of management rows
        // removed.
        int success = 0;
        if(unusualCanDelTplIds == null || unusualCanDelTplIds.isEmpty()){
            return success;
        }
        QFilter qFilter = new QFilter("id","in",unusualCanDelTplIds);
        DeleteServiceHelper.delete(PRINT_METEDATA,new QFilter[]{qFilter});
        qFilter = new QFilter("printtplid","in",unusualCanDelTplIds);
        DeleteServiceHelper.delete(PRINT_RESOURCE,new QFilter[]{qFilter});
        success = DeleteServiceHelper.delete(BOS_MANAGEPRINTTPL,new QFilter[]{qFilter});
        return success;
    }

    /**
     * 删除PDF打印新模板，使用事务统一控制
     */
    private int deleteNewTpls(List<String> newCanDelTplIds) {
        // Inside one TX.required handle deletes print metadata by id, then print resources and
        // management rows by printtplid. The success count is the number of metadata records
        // removed, so 3 ids with 3 metadata rows count as 3 regardless of how many resource rows
        // went.
        int success = 0;
        if(newCanDelTplIds == null || newCanDelTplIds.isEmpty()){
            return success;
        }
        //删除成功统计
        try (TXHandle tx = TX.required()) {
            //删除打印元数据
            QFilter qFilter = new QFilter("id", "in", newCanDelTplIds);
            success = DeleteServiceHelper.delete(PRINT_METEDATA, new QFilter[]{qFilter});
            //删除打印模版
            qFilter = new QFilter("printtplid", "in", newCanDelTplIds);
            DeleteServiceHelper.delete(PRINT_RESOURCE, new QFilter[]{qFilter});
            //删除打印模版类型管理
            DeleteServiceHelper.delete(BOS_MANAGEPRINTTPL, new QFilter[]{qFilter});
        }
        return success;
    }

    /**
     * 删除旧打印配置方案，先删除非表单元数据，成功后再删除表单元数据
     */
    private int deleteOldTpls(List<String> oldCanDelTplIds) {
        // Deletes legacy templates in two phases. Phase one, in one transaction, removes the
        // management rows and print metadata and rolls back unless both counts equal the number of
        // ids. Phase two runs only after a full success and, in a separate new transaction,
        // removes the form metadata, its language rows and the distributed cache entries. Returns
        // the phase-one count, or 0 after a rollback.
        if(oldCanDelTplIds == null || oldCanDelTplIds.isEmpty()){
            return 0;
        }
        // A null developer name stops the whole deletion with an exception before anything is
        // removed.
        String isvName = ISVService.getISVInfo().getName();
        if(isvName == null){
            throw new KDBizException(ResManager.loadKDString("删除失败，当前数据中心未注册开发商，请用超级用户登录并注册开发商。", "ManagePrintTplListPlugin_24", PROJECT_NAME));
        }
        List<String> canDelTplNumbers = new ArrayList<String>(10);
        Object[] canDelTplIds = oldCanDelTplIds.toArray();
        for(Object id : canDelTplIds){
            // Numbers are read before the form metadata rows are deleted, since the cache removal
            // below keys on numbers.
            canDelTplNumbers.add(MetadataDao.getNumberById((String) id));
        }
        int successCount = 0;
        //事务处理打印配置方案单据及旧打印数据非单据元数据，失败不删除单据元数据
        try (TXHandle tx = TX.required()) {
            //删除打印模版类型管理数据
            QFilter qFilter = new QFilter("printtplid","in",canDelTplIds);
            // Counts are compared against each other and against the number of ids to detect
            // partial deletions.
            successCount = DeleteServiceHelper.delete(BOS_MANAGEPRINTTPL, new QFilter[]{qFilter});
            //删除打印元数据
            qFilter = new QFilter("id", "in", canDelTplIds);
            int pSuccessCount = DeleteServiceHelper.delete(PRINT_METEDATA, new QFilter[]{qFilter});
            // Example: 2 ids, 2 management rows and 1 metadata record deleted; the counts differ,
            // so the transaction is marked for rollback and 0 is reported, which deleteTpls treats
            // as failures.
            if(successCount != pSuccessCount || successCount != canDelTplIds.length){
                tx.markRollback();
                successCount = 0;
            }
        }
        if(successCount == canDelTplIds.length){
            // requiresNew runs the form metadata deletion in a transaction of its own, separate
            // from phase one.
            try (TXHandle requiresNewTx = TX.requiresNew()) {
                //在新事务中删除旧打印对应的表单元数据
                BusinessDataWriter.delete(OrmUtils.getDataEntityType(DesignFormMeta.class), canDelTplIds);
                BusinessDataWriter.delete(OrmUtils.getDataEntityType(DesignFormMetaL.class), canDelTplIds);
                for (String tplNumber : canDelTplNumbers) {
                    MetaCacheUtils.removeDistributeCache(new String[]{tplNumber});
                }
            }
        }
        return successCount;
    }

    /**
     * Shows the batch result dialog: the title reports total, succeeded and failed counts (5 and 3
     * give 2 failed), and the message lists the refused template numbers joined by commas. The
     * page title is hidden.
     */
    public void showDelErrorInfo(int allCount,int successCount,List<String> oldNotDelTplIds){
        ISVService.getISVInfo().getName();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        //不显示标题
        parameters.setShowTitle(false);
        String title = String.format(ResManager.loadKDString("共%1$s张单据，删除成功%2$s张，失败%3$s张。","ManagePrintTplListPlugin_25",PROJECT_NAME),allCount,successCount,allCount - successCount);
        parameters.setCustomParam("title", title);
        String msg = String.format(ResManager.loadKDString("系统预置模板不支持删除：\n%s","ManagePrintTplListPlugin_26",PROJECT_NAME), StringUtils.join(oldNotDelTplIds.toArray(), ","));
        parameters.setCustomParam("errorMsg", msg);
        getView().showForm(parameters);
    }

    @Override
    public void search(SearchEnterEvent evt) {
        String searchText = evt.getText();
        TreeNode root = getTreeModel().getRoot();
        // Nothing is searched while the tree root has no cloud children.
        if (CollectionUtils.isEmpty(root.getChildren())) {
            return;
        }
        IPageCache pageCache = getView().getService(IPageCache.class);
        // Cache keys are prefixed with the page id so each page keeps its own last search text and
        // matches.
        String matchNodesCacheKey = getView().getPageId() + "_matchNodes";
        String oldSearchTextCacheKey = getView().getPageId() + "_oldSearchText";
        String oldSearchText = pageCache.get(oldSearchTextCacheKey);
        String matchNodesCache = pageCache.get(matchNodesCacheKey);
        // 搜索词变化或缓存中没有匹配结果时，重新构建匹配节点的子节点
        if (oldSearchText != null && !oldSearchText.equals(searchText) || StringUtils.isBlank(matchNodesCache)) {
            Map<String, String> apps = searchApp(searchText);
            Set<String> clouds = searchCloud(root, searchText);
            // Application matches contribute their parent cloud ids, such as "cloud_83", so clouds
            // of matching applications are loaded as well as clouds whose own text matches.
            clouds.addAll(apps.values());
            // 场景：先直接搜索二级节点，此时云节点没有子节点，缓存中无法保存正确的匹配的节点id，操作是构建一级节点的子节点，
            // 即刷新二级节点，由平台保存匹配的节点id
            root.iterate(1, (node) -> {
                // Each visited node that is a matched cloud with no children yet gets its
                // applications loaded into the tree model, so the platform search can reach
                // application nodes.
                if ((node.getChildren() == null || node.getChildren().size() == 0) && clouds.contains(node.getId())) {
                    List<TreeNode> children = getChildNodes(node.getId());
                    getTreeModel().addNodes(node.getId(), children);
                }
            });
        }

        // The base search picks the matching node and makes it current.
        super.search(evt);
        String currentNodeId = (String) getTreeModel().getCurrentNodeId();
        TreeNode treeNode = getTreeModel().getRoot().getTreeNode(currentNodeId);
        // An application node is a leaf, so its parent cloud is expanded before the focus moves to
        // it.
        if ("app".equals(treeNode.getData())) {
            String parentId = treeNode.getParentid();
            this.getTreeListView().getTreeView().expand(parentId);
        }
        this.getTreeListView().getTreeView().focusNode(treeNode);
    }

    /**
     * Matches application names with a LIKE pattern wrapping the text in percent signs, so "sale"
     * becomes "%sale%". Returns a map from application node id to its cloud node id, such as
     * "app_12" to "cloud_83".
     */
    private Map<String, String> searchApp(String searchText) {
        String likeExp = String.format("%%%s%%", searchText);
        QFilter[] filters = new QFilter[]{new QFilter("name", "like", likeExp)};
        List<DynamicObject> objs = this.getApps(filters, true, true);
        Map<String, String> apps = new HashMap(objs != null ? objs.size() : 0);
        Iterator objIterator = objs.iterator();

        while (objIterator.hasNext()) {
            DynamicObject obj = (DynamicObject) objIterator.next();
            apps.put(PREFIX_APP + obj.getString("id"), PREFIX_CLOUD + obj.getString("bizcloud_id"));
        }

        return apps;
    }

    /**
     * Collects ids of first-level cloud nodes whose display text contains the search text; the
     * match is case-sensitive.
     */
    private Set<String> searchCloud(TreeNode root, String searchText) {
        Set<String> cloud = new HashSet();
        Iterator nodeIterator = root.getChildren().iterator();

        while (nodeIterator.hasNext()) {
            TreeNode node = (TreeNode) nodeIterator.next();
            if (node.getText().contains(searchText)) {
                cloud.add(node.getId());
            }
        }

        return cloud;
    }

    /**
     * Loads applications after blacklist filtering, ordered by sequence. For runtime visible
     * lists, the "portal" application is skipped, applications that have extensions are kept only
     * if their runtime info is real runtime and take its name, and all others need visible set.
     * The result is then ordered by the sequence of each application's cloud.
     */
    private List<DynamicObject> getApps(QFilter[] filters, boolean isRuntime, boolean onlyVisible) {
        filters = RunModeServiceHelper.getAppAndCloudBlacklistFilters(filters, "id", "bizcloud");
        Map<Object, DynamicObject> appsMap = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "id,name,number,type,industry,bizcloud,sequence,visible", filters, "sequence asc");
        Set<String> extendedAppIds = new HashSet();
        if (isRuntime && onlyVisible) {
            QFilter mstNotNUll = new QFilter("masterid", "is not null", true);
            // Extension applications are those whose masterid is neither null nor a single space;
            // the set collects the ids of the applications they extend.
            QFilter mstEmpty = new QFilter("masterid", "!=", " ");
            QFilter[] mstfilters = new QFilter[]{mstNotNUll, mstEmpty};
            Map<Object, DynamicObject> appExtends = BusinessDataServiceHelper.loadFromCache("bos_devportal_bizapp", "masterid,visible", mstfilters);
            if (appExtends.size() > 0) {
                Iterator extendIterator = appExtends.values().iterator();

                while (extendIterator.hasNext()) {
                    DynamicObject obj = (DynamicObject) extendIterator.next();
                    extendedAppIds.add(obj.getString("masterid"));
                }
            }
        }

        List<DynamicObject> apps = new ArrayList();
        Iterator iterator;
        DynamicObject obj;
        if (appsMap != null) {
            iterator = appsMap.values().iterator();

            while (iterator.hasNext()) {
                obj = (DynamicObject) iterator.next();
                String appId = obj.getString("id");
                String appNum = obj.getString("number");
                if (isRuntime && onlyVisible) {
                    if ("portal".equals(appNum)) {
                        continue;
                    } else if (extendedAppIds.contains(appId)) {
                        AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
                        if (!appInfo.isRealRuntime()) {
                            continue;
                        }

                        obj.set("name", appInfo.getName());
                    } else {
                        boolean visible = obj.getBoolean("visible");
                        if (!visible) {
                            continue;
                        }
                    }
                }

                apps.add(obj);
            }
        }

        // All clouds are loaded once, keyed by id, for the comparator below.
        final Map<Object, DynamicObject> cloudsMap = getClouds(null);

        try {
            Collections.sort(apps, new Comparator<DynamicObject>() {
                public int compare(DynamicObject o1, DynamicObject o2) {
                    // Applications of the same cloud compare equal; Collections.sort is stable, so
                    // they keep their application sequence order.
                    if (o1.getString("bizcloud_id").equals(o2.getString("bizcloud_id"))) {
                        return 0;
                    }
                    DynamicObject cloud1 = cloudsMap.get(o1.getString("bizcloud_id"));
                    DynamicObject cloud2 = cloudsMap.get(o2.getString("bizcloud_id"));
                    if (cloud1 != null && cloud2 != null && StringUtils.isNotBlank(Integer.valueOf(cloud1.getInt("sequence")))
                            && StringUtils.isNotBlank(Integer.valueOf(cloud2.getInt("sequence")))) {
                        // Example: cloud sequences 2 and 5 give -3, so the first application's
                        // cloud comes first; a missing cloud compares as equal.
                        return cloud1.getInt("sequence") - cloud2.getInt("sequence");
                    }
                    return 0;
                }
            });
        } catch (Exception ex) {
            // A failure while sorting is logged as a warning and the list is returned as it
            // stands.
            ManagePrintTplListPlugin.log.warn(ex.getMessage());
        }

        return apps;
    }

    /**
     * Loads every cloud not on the blacklist (id, name, number, sequence), keyed by id and ordered
     * by sequence; getApps calls it with null filters.
     */
    private static Map<Object, DynamicObject> getClouds(QFilter[] filters) {
        String fields = "id,name,number,sequence";
        filters = RunModeServiceHelper.getCloudIdBlacklistFilters(filters, "id");
        return BusinessDataServiceHelper.loadFromCache("bos_devportal_bizcloud", fields, filters, "sequence asc");
    }

}
