/*
 * Drives the dialog that starts a print template from a library sample. It lists enabled library
 * templates as picture cards grouped by category, lets the user pick one (or, in new mode, a blank
 * start), and then either creates a new template or hands the chosen sample id back for a switch.
 * beforeBindData queries the library, stores every card's data as JSON in the page cache under
 * tpldata, and builds the anchor bar and card controls at runtime. Later lookups in afterBindData
 * and click read that cache through getTplData, so the query has to run first. The key of the
 * highlighted card is kept in the page cache under selectedKey, so the next click can restore that
 * card's default style. Whether a formId custom parameter is present decides the mode throughout:
 * with it, fields are locked and OK confirms and returns the sample id; without it, OK builds a
 * new template.
 */
package kd.bos.print.business.designer.plugin;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.CustomParam;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Vector;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.orm.query.QFilter;
import kd.bos.print.business.metedata.bean.LibraryDesignMetadata;
import kd.bos.print.business.metedata.service.LibraryTplService;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.print.business.utils.PrintParamUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Form plugin for the template guide; it calls createPrintTemplate from its parent and overrides
 * the parent's genTplNumber hook.
 */
public class NewPrintTplGuidePlugin extends AbstractNewPrintTplPlugin {

    private static final String KEY_TPLID = "tplid";
    private static final String BIZ_ENTITY = "bizentity";
    private static final String CENTER="center";
    /**
     * Joined with a stored picture reference to form the image address used by the cards, the
     * selected preview and the picture viewer.
     */
    private static final String IMAGE_URL_PREFIX = "api/print/download.do?rcId=";//模板图片下载url前缀

    private static final String LIBRARY_ENTITY_NAME="bos_printtpl_lbr";
    private static final String GROUP_ENTITY_NAME="bos_printtpl_lbr_group";
    /**
     * Page-cache key holding the key of the card container that currently shows the selected
     * border, or flexpanelap for the blank card.
     */
    private static final String CACHE_SELECTED_KEY="selectedKey";
    /**
     * Page-cache key holding the JSON map from template id to card data that queryTplData writes
     * and getTplData reads.
     */
    private static final String CACHE_TPLDATA_KEY="tpldata";
    /**
     * 模板控件前缀
     **/
    private static final String IMAGEAP_PREFIX = "imageap_";
    /**
     * 预览图标控件前缀
     **/
    private static final String VECTORAP_PREFIX = "vectorap_";

    /**
     * 金蝶ISV模板编号前缀
     */
    private static final String KD_TPLNUM_PREFIX = "kdprint_";

    //自定义样式
    private CustomStyle customStyle=new CustomStyle();

    private static final Log log = LogFactory.getLog(NewPrintTplGuidePlugin.class);

    /**
     * Hooks the business-entity F7 so beforeF7Select can scope its list, and listens for clicks on
     * the blank card and on the enlarged selected picture; per-template cards and preview icons
     * get their click listeners in onGetControl instead, since they are created at runtime.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bsdBizEntity = this.getView().getControl(BIZ_ENTITY);
        bsdBizEntity.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{"flexpanelap", "selectedimg"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {

        // Custom parameters from the caller select the mode: a non-blank formId means choosing a
        // sample for an existing template, otherwise a new template is being created.
        Map<String,Object> customParams=getView().getFormShowParameter().getCustomParams();
        String formId=(String)customParams.get("formId");
        String sTplId=(String)customParams.get("sTplId");
        String tplKey = (String) customParams.get("tplKey");
        String bizType = (String) customParams.get("bizType");
        Object tplName=customParams.get("tplName");

        if(StringUtils.isNotBlank(formId)){

            // In switch mode the entity, number, name and business type come from the caller and
            // are then disabled, the blank area is hidden because a sample must be chosen, and the
            // OK button caption is replaced.
            this.getModel().setValue(BIZ_ENTITY, formId);
            this.getModel().setValue("number", tplKey);
            this.getModel().setValue("name",tplName);
            this.getModel().setValue("biztype",bizType);
            this.getView().setVisible(Boolean.FALSE,"blankap");

            this.getView().setEnable(Boolean.FALSE,"bizentity","number","name", "biztype");
            IClientViewProxy proxy=this.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty("btnok", "text", ResManager.loadKDString("确定","NewPrintTplGuidePlugin_0",
                    "bos-print-business", new Object[0]));

            // Preselects the sample only when it is found among the cached library cards, so an
            // unknown id leaves tplid empty.
            if(StringUtils.isNotBlank(sTplId)&&tplIdExist(sTplId)){
                this.getModel().setValue(KEY_TPLID,sTplId);
            }
        }else{
            // In new mode the blank card starts highlighted and is recorded as the selected key,
            // so the first click on a sample card can reset its border.
            Container container=this.getView().getControl("flexpanelap");
            container.setCustomeStyles(customStyle.getCustomStyle(CustomStyle.IMGAP_SELECTED));
            this.getView().getPageCache().put(CACHE_SELECTED_KEY,"flexpanelap");
            // updateControlMetadata sends the new style to the already rendered control; setting
            // it on the server object is not enough for the client to change.
            this.getView().updateControlMetadata("flexpanelap", createClientConfig(container));
        }
    }

    @Override
    public void afterBindData(EventObject e) {

        // When business-type extension is off, the biztype combo is limited to two fixed choices,
        // 0 and 1, replacing whatever items the field offered.
        if (!PrintParamUtils.isOpenBizTypeExt()){
            ComboEdit comboEdit = this.getView().getControl("biztype");
            List<ComboItem> comboItems = new ArrayList<>(4);
            ComboItem item0 = new ComboItem();
            item0.setValue("0");
            item0.setCaption(new LocaleString(ResManager.loadKDString("常规", "NewPrintTplGuidePlugin_11",
                    "bos-print-business", new Object[0])));
            comboItems.add(item0);
            ComboItem item1 = new ComboItem();
            item1.setValue("1");
            item1.setCaption(new LocaleString(ResManager.loadKDString("蓝牙小票", "NewPrintTplGuidePlugin_12",
                    "bos-print-business", new Object[0])));
            comboItems.add(item1);
            comboEdit.setComboItems(comboItems);
        }

        Map<String,Object> customParams=getView().getFormShowParameter().getCustomParams();
        String sTplId=(String)customParams.get("sTplId");
        // Runs here as well because the card controls built in beforeBindData now exist; the card
        // key uses the lower-cased id, matching the lower-cased id that createClientConfig sends.
        if(StringUtils.isNotBlank(sTplId)&&tplIdExist(sTplId)){
            this.getModel().setValue(KEY_TPLID,sTplId);
            String cKey=IMAGEAP_PREFIX+sTplId.toLowerCase();
            Container container=this.getView().getControl(cKey);
            container.setCustomeStyles(customStyle.getCustomStyle(CustomStyle.IMGAP_SELECTED));
            this.getView().getPageCache().put(CACHE_SELECTED_KEY,cKey);
            this.getView().updateControlMetadata(cKey, createClientConfig(container));
            // Fills the selected preview, then swaps the empty placeholder for it.
            createSelectNode(sTplId);
            this.getView().setVisible(Boolean.TRUE,"selectedap");
            this.getView().setVisible(Boolean.FALSE,"selectedblankap");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Order matters: queryTplData fills the tpldata page cache that the card builder,
        // getTplData and all later events rely on, and the anchors target the group panels that
        // createTplNodes adds.
        List<TplGroupData> groupDataList=queryTplData();
        createAncho(groupDataList);
        createTplNodes(groupDataList);
        // The preview pane stays hidden until a card is chosen.
        this.getView().setVisible(Boolean.FALSE,"selectedap");
    }

    /**
     * click事件
     * @param evt 事件
     */
    @Override
    public void click(EventObject evt) {
        // Dispatches by control key: OK, the enlarged preview picture, a preview icon on a card,
        // or a card container itself.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if("btnok".equals(key)){
            Map<String,Object> customParams=getView().getFormShowParameter().getCustomParams();
            Object formId = customParams.get("formId");
            // Switch mode only returns the chosen sample id after a confirmation; new mode
            // validates and creates the template directly.
            if (StringUtils.isNotBlank(formId)){
                switchSysPrintTpl();
            }else{
                newPrintTpl();
            }
        } else if ("selectedimg".equals(key)) {
            // Opens the picture viewer on the currently selected sample; nothing happens when
            // tplid is empty or not found in the cache.
            String tplId = (String)this.getModel().getValue(KEY_TPLID);
            TplData tplData=getTplData(tplId);
            if(tplData!=null){
                String imageUrl=tplData.getImgUrl();
                PrintResultPlugin.showPictureView(this.getView(), new String[]{IMAGE_URL_PREFIX + imageUrl}, 0);
            }
        } else if (control instanceof Vector && key.startsWith(VECTORAP_PREFIX)) {
            // Card keys are handled in lower case, so the id is upper-cased again before the cache
            // lookup; for example vectorap_ab12 looks up AB12.
            String tplId = key.replace(VECTORAP_PREFIX, "");
            tplId=tplId.toUpperCase();
            TplData tplData=getTplData(tplId);
            if(tplData!=null){
                String imageUrl=tplData.getImgUrl();
                PrintResultPlugin.showPictureView(this.getView(), new String[]{IMAGE_URL_PREFIX + imageUrl}, 0);
            }
        } else if (control instanceof Container &&
                (key.startsWith(IMAGEAP_PREFIX) || StringUtils.equals(key,"flexpanelap"))) {
            //修改当前选中容器状态
            String lastSelectedKey = this.getPageCache().get(CACHE_SELECTED_KEY);
            // Resets the previously highlighted card to the default style before highlighting the
            // clicked one, so only one card shows the selected border at a time.
            if(StringUtils.isNotBlank(lastSelectedKey)){
                Container selectedContainer=this.getView().getControl(lastSelectedKey);
                selectedContainer.setCustomeStyles(customStyle.getCustomStyle(CustomStyle.IMGAP_DEFAULT));
                this.getView().updateControlMetadata(lastSelectedKey, createClientConfig(selectedContainer));
            }
            Container container = (Container) control;
            container.setCustomeStyles(customStyle.getCustomStyle(CustomStyle.IMGAP_SELECTED));
            this.getView().getPageCache().put(CACHE_SELECTED_KEY,key);
            this.getView().updateControlMetadata(key, createClientConfig(container));
            // A sample card sets tplid and shows its preview; the blank card clears tplid, so
            // newPrintTpl passes no library design data and the placeholder returns.
            if(key.startsWith(IMAGEAP_PREFIX)){
                String tplId = key.replace(IMAGEAP_PREFIX, "");
                tplId=tplId.toUpperCase();
                this.getModel().setValue(KEY_TPLID, tplId);
                createSelectNode(tplId);
                this.getView().setVisible(Boolean.TRUE,"selectedap");
                this.getView().setVisible(Boolean.FALSE,"selectedblankap");
            }else{
                this.getModel().setValue(KEY_TPLID, "");
                this.getView().setVisible(Boolean.FALSE,"selectedap");
                this.getView().setVisible(Boolean.TRUE,"selectedblankap");
            }
        }
    }

    /**
     * Builds the small metadata patch used with updateControlMetadata: the lower-cased control id,
     * the encoded custom styles when set, and gr as 1; showSelectedNode overrides gr to 0 for the
     * preview box and picture.
     */
    private Map<String, Object> createClientConfig(Container container) {
        Map<String,Object> ctl=new HashMap<>();
        if (container.getKey() != null) {
            ctl.put("id", container.getKey().toLowerCase());
        }
        if (container.getCustomeStyles() != null) {
            ctl.put("cstyles", container.getCustomeStyles());
        }
        ctl.put("gr", 1);
        return ctl;
    }

    /**
     * For each group, sends the group panel's client definition into tplcardap and mirrors it on
     * the server as a Container holding the runtime controls bound to this view, so later
     * getControl calls and click dispatch can find the new keys.
     */
    private void createTplNodes(List<TplGroupData> groupDataList) {
        Container container = this.getView().getControl("tplcardap");
        for(TplGroupData data:groupDataList){
            FlexPanelAp flexPanelAp=createFlexPanel(data);
            List<Map<String, Object>> list = new ArrayList<>();
            list.add(flexPanelAp.createControl());
            container.addControls(list);
            Container flexContainer=new Container();
            flexContainer.setKey(flexPanelAp.getKey());
            flexContainer.setView(this.getView());
            List<Control> controls = ((Container)flexPanelAp.buildRuntimeControl()).getItems();
            for(Control control:controls){
                control.setView(this.getView());
                flexContainer.getItems().add(control);
            }
            container.getItems().add(flexContainer);
        }
        // Indexing the added items is what lets getView().getControl resolve the dynamically built
        // keys afterwards.
        this.getView().createControlIndex(container.getItems());
    }

    /**
     * 校验模板是否存在
     * @param tplId 模板id
     * @return 模板是否存在
     */
    private boolean tplIdExist(String tplId){
        // Presence is judged only by the tpldata page cache, so this is false before queryTplData
        // has stored the list or when the template was filtered out of it.
        TplData tplData=getTplData(tplId);
        if(tplData==null){
            return false;
        }
        return true;
    }

    /**
     * Chooses the preview box by paper direction just as the cards do, 156x111 for A and 120x169
     * otherwise, then draws the cached sample in it; an id missing from the cache leaves the
     * preview untouched.
     */
    private void createSelectNode(String tplId){
        TplData tplData=getTplData(tplId);
        if(tplData==null){
            return;
        }
        String direction=tplData.getDirection();
        String tplName=tplData.getTplName();
        String imgUrl=tplData.getImgUrl();
        int picWidth=tplData.getPicWidth();
        int picHeight=tplData.getPicHeight();

        int boxWidth=120;
        int boxHeight=169;
        if("A".equals(direction)){
            boxWidth=156;
            boxHeight=111;
        }
        this.showSelectedNode(tplName, picWidth, picHeight, boxWidth,  boxHeight, IMAGE_URL_PREFIX+imgUrl);
    }

    /**
     * 显示选中模板
     * @param tplName 模板名称
     * @param picWidth 模板图片宽
     * @param picHeight  模板图片高
     * @param boxWidth  容器宽
     * @param boxHeight  容器高
     * @param imageUrl  图片Url
     */
    private void showSelectedNode(String tplName,int picWidth,int picHeight,int boxWidth,int boxHeight,String imageUrl) {
        // The picture size is fitted to the box first; the box itself is sent 2px larger on each
        // axis, so a 120x169 box becomes 122px by 171px.
        Object[] imageSize=calcImageSize(picWidth,picHeight,boxWidth,boxHeight);
        Container container = this.getView().getControl("selectedap");
        List<Control> items = container.getItems();
        for (Control control : items) {
            String key = control.getKey();
            if ("selectedimgbox".equals(key)) {
                Container imgBox = (Container) control;
                Map<String, Object> clientConfig = createClientConfig(imgBox);
                clientConfig.put("w", new LocaleString(boxWidth+2 + "px"));
                clientConfig.put("h", new LocaleString(boxHeight+2 + "px"));
                clientConfig.put("sk",1);
                clientConfig.put("gr",0);
                this.getView().updateControlMetadata(key, clientConfig);

                // Only the first child of the box is examined, and it is updated only when its key
                // is selectedimg.
                Control imgControl = imgBox.getItems().get(0);
                if ("selectedimg".equals(imgControl.getKey())) {
                    clientConfig = imgControl.createClientConfig();
                    clientConfig.put("w", new LocaleString(imageSize[0] + "px"));
                    clientConfig.put("h", new LocaleString(imageSize[1] + "px"));
                    clientConfig.put("imageKey", imageUrl);
                    clientConfig.put("sk",1);
                    clientConfig.put("gr",0);
                    this.getView().updateControlMetadata(imgControl.getKey(), clientConfig);
                }
            } else if ("selectedlabel".equals(key)) {
                Map<String, Object> clientConfig =  control.createClientConfig();
                clientConfig.put("caption", new LocaleString(tplName));
                this.getView().updateControlMetadata(key, clientConfig);
            }
        }
    }

    /**
     * Deserializes the whole tpldata cache on every call and builds a TplData from this id's
     * entry; returns null when the cache was never written or the id is missing, and ids are
     * matched with their exact case.
     */
    private TplData getTplData(String tplId){
        String cachedata=this.getPageCache().get(CACHE_TPLDATA_KEY);
        if(cachedata==null){
            return null;
        }
        Map<String,Map> cacheDataObj=SerializationUtils.fromJsonString(cachedata, Map.class);
        Map obj=cacheDataObj.get(tplId);
        if(obj==null){
            return null;
        }else{
            return new TplData(obj);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (key.startsWith(IMAGEAP_PREFIX)) {
            Container container = new Container();
            container.setKey(key);
            container.setView(this.getView());
            container.addClickListener(this);
            e.setControl(container);
        }else if(key.startsWith(VECTORAP_PREFIX)){
            Vector vector = new Vector();
            vector.setKey(key);
            vector.setView(this.getView());
            vector.addClickListener(this);
            e.setControl(vector);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        FormShowParameter showParameter = event.getFormShowParameter();
        Map<String, Object> configInfo = this.getView().getFormShowParameter().getCustomParams();
        String currentNodeId = (String) configInfo.get("currentNodeId");
        // 列表F7
        if (showParameter instanceof ListShowParameter) {
            ListShowParameter listShowParameter = (ListShowParameter) showParameter;
            listShowParameter.setCustomParam("treeRootNodeId", currentNodeId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Changing the business entity derives the template number from the entity number through
        // genTplNumber, for example demo_bill becomes demo_bill_prtpl, and adds kdprint_ in front
        // when NumberCheckUtils.isKingdeeISV() holds.
        String property = e.getProperty().getName();
        if(BIZ_ENTITY.equals(property)){
            DynamicObject bizentity = (DynamicObject) this.getModel().getValue("bizentity");
            // Clearing the entity leaves the current number unchanged.
            if (bizentity == null) {
                return;
            }
            String number = (String)bizentity.get("number");
            if(!ObjectUtils.isEmpty(bizentity)){
                number = genTplNumber(number);
            }
            //金蝶ISV环境下，自动生成的模板编号加上kdprint_前缀
            if(NumberCheckUtils.isKingdeeISV() && !number.startsWith(KD_TPLNUM_PREFIX)){
                number = KD_TPLNUM_PREFIX + number;
            }
            // Setting number fires this handler again in the number branch; because any needed
            // prefix is already present, that second pass changes nothing.
            this.getModel().setValue("number", number);
        } else if ("number".equals(property)) {
            Object value = this.getModel().getValue("number");
            if(StringUtils.isNotBlank(value)) {
                String tplNum = String.valueOf(value);
                //金蝶ISV环境下，模版号不带开头的kdprint_，则自动加上
                if(NumberCheckUtils.isKingdeeISV() && !tplNum.startsWith(KD_TPLNUM_PREFIX)){
                    tplNum = KD_TPLNUM_PREFIX + tplNum;
                    this.getModel().setValue("number", tplNum);
                }
            }
        }

    }

    /**
     * Validates the entries, creates the template and returns it to the parent; each failed check
     * shows a message and keeps the dialog open.
     */
    private void newPrintTpl() {
        ILocaleString name = (ILocaleString)this.getModel().getValue("name");
        String number = (String)this.getModel().getValue("number");
        String stplId = (String)this.getModel().getValue("tplid");
        Map result;
        try {
            DynamicObject mainEntity = (DynamicObject) this.getModel().getValue(BIZ_ENTITY);
            if (mainEntity == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("“业务实体”不能为空。", "NewPrintTplGuidePlugin_1",
                                "bos-print-business", new Object[0]));
                return;
            }
            // The ISV number check runs before the general number rule; each returns a pass flag
            // in item1 and the message to show in item2.
            Tuple<Boolean, String> checkResult = NumberCheckUtils.validateIsv(number);
            if (!checkResult.item1){
                this.getView().showTipNotification(checkResult.item2);
                return;
            }
            checkResult = NumberCheckUtils.validate(number);
            if (!checkResult.item1){
                this.getView().showTipNotification(checkResult.item2);
                return;
            }

            // Permission is checked only when the data entity carries a createOrg; without one
            // this step is skipped.
            DynamicObject orgObj = this.getModel().getDataEntity().getDynamicObject("createOrg");
            if (orgObj!=null){
                // The same permission item id is used for the check and for looking up the item
                // name shown in the error message.
                final String permissionItem = "47156aff000000ac";
                if(!checkTplPermission(orgObj.getLong("id"),permissionItem)){
                    String permItemName = String.valueOf(PermissionServiceHelper.getPermItemNameById(permissionItem));
                    String formName = String.valueOf(FormMetadataCache.getFormConfig("bos_manageprinttpl").getCaption());
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString(
                            "无“%1$s”的“%2$s”权限，请联系管理员。", "PrintDesignerPlugin_15",
                            "bos-print-business", new Object[0]), formName, permItemName));
                    return;
                }
            }

            String entityId = (String)mainEntity.get("dentityid");
            String formId = (String)mainEntity.get("number");
            Map<String,Object> data=null;
            // With a sample chosen, its library design data is parsed into a map and used as the
            // starting content; with the blank card, data stays null.
            if(StringUtils.isNotBlank(stplId)){
                LibraryTplService tplService=new LibraryTplService();
                LibraryDesignMetadata designMeta=tplService.getDesignMeta(stplId);
                data=SerializationUtils.fromJsonString(designMeta.getData(), Map.class);
            }
            // The result map from createPrintTemplate is marked with printV B before it is
            // returned to the parent.
            result = createPrintTemplate(number, name, entityId, formId,data,null);
            result.put("printV", "B");
        } catch (Exception e) {
            this.getView().showTipNotification(e.getMessage());
            log.warn(e);
            return;
        }
        // The add is logged against the parent view only after creation succeeded.
        PrintOpLogUtils.addLog(this.getView().getParentView(), number, PrintOpLogMsgEnum.TPL_ADD);
        this.getView().returnDataToParent(result);
        this.getView().close();
    }

    /**
     * 判断用户在创建组织下是否具有指定的模板权限
     *
     * @param createorg 创建组织id
     * @param permissionItemId 权限项id
     * @return 是否有权限
     */
    public static boolean checkTplPermission(long createorg, String permissionItemId) {
        // Grants access at once when template orgs are not isolated, or when the cached custom
        // parameter printcheckPermission is exactly the string false; otherwise only a
        // checkPermission result of 1 counts as permitted.
        if(!PrintParamUtils.isTemplateOrgIsolated()){
            return true;
        }else{
            CustomParam customParam = new CustomParam();
            customParam.getSearchKeySet().add("printcheckPermission");
            Map<String,String> paramMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
            if("false".equals(paramMap.get("printcheckPermission"))){
                return true;
            }
        }
        return 1 == PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), createorg, "15",
                AppMetadataCache.getAppInfoByNumber("cts").getId(), "bos_manageprinttpl", permissionItemId);
    }

    /**
     * 切换系统模板
     */
    private void switchSysPrintTpl(){
        // Without a selected sample a message is shown and nothing is returned; otherwise a yes/no
        // confirmation carries the id as its custom value to confirmCallBack.
        String stplId = (String)this.getModel().getValue("tplid");
        if(StringUtils.isBlank(stplId)){
            String msg=ResManager.loadKDString("请选择模板","NewPrintTplGuidePlugin_2",
                    "bos-print-business", new Object[]{});
            this.getView().showMessage(msg);
            return;
        }
        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("switchTpl", this);
        String title = ResManager.loadKDString("温馨提示","NewPrintTplGuidePlugin_3",
                "bos-print-business", new Object[]{});
        String detail = ResManager.loadKDString("切换模板将会清空当前模板数据，确认切换模板？",
                "NewPrintTplGuidePlugin_4","bos-print-business", new Object[]{});
        this.getView().showConfirm(title, detail, MessageBoxOptions.YesNo, null, confirmCallBackListener, null,stplId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callbackId = evt.getCallBackId();
        if("switchTpl".equals(callbackId)){
            // Any answer but Yes leaves the dialog open; Yes returns a map holding only stplId to
            // the parent and closes.
            if (evt.getResult().getValue() != MessageBoxResult.Yes.getValue()){
                return;
            }
            String stplId=evt.getCustomVaule();
            Map res=new HashMap();
            res.put("stplId",stplId);
            this.getView().returnDataToParent(res);
            this.getView().close();
        }
    }

    /**
     * 生成锚点导航
     */
    private void createAncho(List<TplGroupData> groupDataList){
        // Each anchor targets the group id as a string, which is the key createFlexPanel gives the
        // group panel, so captions and sections line up.
        AnchorControl anchorCtl=this.getView().getControl("classify_ancho");
        anchorCtl.setHighlight(true);
        List<AnchorItems> anchorItemList=new ArrayList<>(10);
        for(TplGroupData data:groupDataList){
            AnchorItems item=new AnchorItems();
            item.setCaption(data.getGroupName());
            item.setTarget(data.getGroupId()+"");
            anchorItemList.add(item);
        }
        Map<String,Object> customParams=getView().getFormShowParameter().getCustomParams();
        String formId=(String)customParams.get("formId");
        // In new mode a Blank anchor is put first, pointing at the blankap area that switch mode
        // hides.
        if(StringUtils.isBlank(formId)){
            AnchorItems blankItem=new AnchorItems();
            blankItem.setCaption(ResManager.loadKDString("空白","NewPrintTplGuidePlugin_5",
                    "bos-print-business", new Object[]{}));
            blankItem.setTarget("blankap");
            anchorItemList.add(0,blankItem);
        }
        anchorCtl.addItems(anchorItemList);
    }

    /**
     * Builds one group section: a full-width wrapping row keyed by the group id, starting with a
     * 48px header that holds the group name, followed by one card per template in list order.
     */
    private FlexPanelAp createFlexPanel(TplGroupData data){
        long groupId= data.getGroupId();
        String groupName=data.getGroupName();

        FlexPanelAp groupFlexAp=new FlexPanelAp();
        groupFlexAp.setLazyLoad(false);
        groupFlexAp.setKey(groupId+"");
        groupFlexAp.setDirection("row");
        groupFlexAp.setWrap(true);
        groupFlexAp.setAlignItems("flex-end");
        groupFlexAp.setJustifyContent("flex-start");
        groupFlexAp.setAlignContent("default");
        groupFlexAp.setShrink(0);
        groupFlexAp.setWidth(new LocaleString("100%"));
        groupFlexAp.setOverflow("hidden");
        Style style = new Style();
        Margin margin = new Margin();
        style.setMargin(margin);
        groupFlexAp.setStyle(style);

        FlexPanelAp groupNamePanelAp = new FlexPanelAp();
        // Header and label keys are random because nothing looks them up.
        groupNamePanelAp.setKey(getRandomKey());
        groupNamePanelAp.setWidth(new LocaleString("100%"));
        groupNamePanelAp.setHeight(new LocaleString("48px"));
        groupNamePanelAp.setLazyLoad(false);

        LabelAp labelAp = new LabelAp();
        labelAp.setKey(getRandomKey());
        labelAp.setName(new LocaleString(groupName));
        labelAp.setFontSize(14);
        labelAp.setHeight(new LocaleString("20px"));
        style = new Style();
        margin = new Margin();
        margin.setTop("20px");
        margin.setLeft("20px");
        style.setMargin(margin);
        labelAp.setStyle(style);

        groupNamePanelAp.getItems().add(labelAp);
        groupFlexAp.getItems().add(groupNamePanelAp);

        List<TplData> items=data.getItems();
        for(int i=0;i<items.size();i++){
            TplData obj = items.get(i);
            FlexPanelAp containerAp = getTplPanelAp(obj);
            groupFlexAp.getItems().add(containerAp);
        }

        return groupFlexAp;
    }

    /**
     * Builds one card: a column panel holding a clickable image box keyed imageap_ plus the
     * template id, which contains the fitted picture and a preview icon keyed vectorap_ plus the
     * id, and a 20px name label below. Those two prefixed keys are the ones click and onGetControl
     * parse back into a template id.
     */
    private FlexPanelAp getTplPanelAp(TplData tplData) {
        String direction=tplData.getDirection();//A=横向，B=纵向
        String tplId=tplData.getTplId();
        FlexPanelAp containerAp = new FlexPanelAp();
        containerAp.setKey(getRandomKey());
        containerAp.setOperationKey("tplBox");
        containerAp.setDirection("column");
        containerAp.setWrap(false);
        containerAp.setGrow(0);
        containerAp.setJustifyContent("center");
        containerAp.setAlignItems("center");
        containerAp.setShrink(1);
        containerAp.setOverflow("hidden");
        containerAp.setLazyLoad(false);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setLeft("20px");
        style.setMargin(margin);
        containerAp.setStyle(style);

        String imgUrl = tplData.getImgUrl();
        int picWidth=tplData.getPicWidth();
        int picHeight=tplData.getPicHeight();

        FlexPanelAp imageContainerAp = new FlexPanelAp();
        imageContainerAp.setLazyLoad(false);
        imageContainerAp.setKey(IMAGEAP_PREFIX+tplId);
        imageContainerAp.setBackColor("#FFFFFF");
        imageContainerAp.setOverflow("hidden");
        imageContainerAp.setShadow(true);
        imageContainerAp.setClickable(true);
        imageContainerAp.setJustifyContent("center");
        // Cards start in the default style; click and afterBindData swap in the selected style.
        imageContainerAp.setCustomeStyles(customStyle.getCustomStyle(CustomStyle.IMGAP_DEFAULT));

        // Direction A gets a landscape 156x111 box and any other value a portrait 120x169 box;
        // createSelectNode uses the same sizes, so the preview matches the card.
        int boxWidth=120;
        int boxHeight=169;
        if("A".equals(direction)){
            boxWidth=156;
            boxHeight=111;
        }

        imageContainerAp.setWidth(new LocaleString(boxWidth+"px"));
        imageContainerAp.setHeight(new LocaleString(boxHeight+"px"));

        ImageAp imageAp = new ImageAp();
        imageAp.setKey(getRandomKey());
        imageAp.setImageKey(IMAGE_URL_PREFIX + imgUrl);
        Object[] imageSize=calcImageSize(picWidth,picHeight,boxWidth,boxHeight);
        imageAp.setWidth(new LocaleString(imageSize[0]+"px"));
        imageAp.setHeight(new LocaleString(imageSize[1]+"px"));
        imageContainerAp.getItems().add(imageAp);

        VectorAp vectorAp = new VectorAp();
        vectorAp.setKey(VECTORAP_PREFIX + tplId);
        vectorAp.setClickable(true);
        vectorAp.setfontClass("kdfont kdfont-yulan");
        imageContainerAp.getItems().add(vectorAp);

        //增加一个文本框，显示模板名称
        FlexPanelAp labelContainerAp = new FlexPanelAp();
        labelContainerAp.setLazyLoad(false);
        labelContainerAp.setKey(getRandomKey());
        labelContainerAp.setHeight(new LocaleString("20px"));
        labelContainerAp.setOverflow("hidden");
        style = new Style();
        margin = new Margin();
        margin.setTop("8px");
        style.setMargin(margin);
        labelContainerAp.setStyle(style);

        LabelAp tplLabelAp = new LabelAp();
        tplLabelAp.setKey(getRandomKey());
        tplLabelAp.setName(new LocaleString(tplData.getTplName()));
        labelContainerAp.getItems().add(tplLabelAp);

        containerAp.getItems().add(imageContainerAp);
        containerAp.getItems().add(labelContainerAp);
        return containerAp;
    }

    /**
     * Random UUID keys keep the decorative panels and labels unique across groups without any
     * lookup.
     */
    private String getRandomKey(){
        return UUID.randomUUID().toString();
    }

    /**
     * 自适应计算图片宽度、高度
     * @param imageWidth 图片宽度
     * @param imageHeight  图片高度
     * @param boxWidth  容器宽度
     * @param boxHeight 容器高度
     * @return 图片高度、宽度
     */
    private Object[] calcImageSize(int imageWidth,int imageHeight,int boxWidth,int boxHeight){

        // The width and height ratios of image to box pick the case: when both are at most 1 the
        // original size is kept; otherwise the image is divided by its overflow ratio so it fits
        // while keeping its shape. For 100x338 in 120x169, b1 is about 0.83 and b2 is 2, giving 50
        // by 169; a zero-sized image gives 0 by 0.
        float b1=(float)imageWidth/boxWidth;
        float b2=(float)imageHeight/boxHeight;
        if(b1<=1&&b2<=1){
            //图片比容器更小，不用处理
            return new Object[]{imageWidth,imageHeight};
        }else if(b1<=1&&b2>1){
            //图片在宽度方向上适合，高度方向不适合
            return new Object[]{((float)imageWidth)/b2,boxHeight};
        }else if(b1>1&&b2<1){
            //图片在宽度方向上不适合，高度方向适合
            return new Object[]{boxWidth,((float)imageHeight)/b1};
        }else{
            //图片在宽度方向上不适合，高度方向不适合
            float b=b1>b2?b1:b2;
            // The array mixes Integer and Float values, so callers appending px may get text such
            // as 84.5px; for 240x169 in 120x169, b1 is 2 and b2 is 1, this branch takes b as 2,
            // and the result is 120 by 84.5.
            return new Object[]{((float)imageWidth)/b,((float)imageHeight)/b};
        }
    }

    /**
     * 查询模板数据
     */
    private List<TplGroupData> queryTplData(){

        // Only a zh_CN session gets any samples; other languages receive an empty list, no cards
        // or group anchors, and no tpldata cache, so later lookups return null.
        if (!StringUtils.equals(Lang.zh_CN.toString(),RequestContext.get().getLang().toString())) {
            //国际化不支持，直接屏蔽掉
            return new ArrayList<>(0);
        }

        // A bizType custom parameter narrows the list to that business type; without it, templates
        // of every type are listed.
        Object bizType = this.getView().getFormShowParameter().getCustomParam("bizType");

        Map<String,TplData> cacheMap=new HashMap<>(16);
        List<QFilter> filters = new ArrayList<>();
        // Only library rows with status C and enable 1 are loaded.
        filters.add(new QFilter("status","=", "C"));
        filters.add(new QFilter("enable","=", "1"));

        if (bizType != null) {
            filters.add(new QFilter("biztype","=",bizType.toString()));
        }

        Map<Object, DynamicObject> collection = BusinessDataServiceHelper.loadFromCache(LIBRARY_ENTITY_NAME,
                "id,number,name,picture,picwidth,picHeight,group,paperdirection",
                filters.toArray(new QFilter[0]), "paperdirection desc ");

        // With no matching rows, returns before the tpldata cache is written.
        if(collection.size()<=0) {
            return new ArrayList<>(0);
        }

        //获取中文的模板图片地址
        List<Object> pkids = collection.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(String.format("select fid,fpicture,fpic_width,fpic_height from %s where ", "t_svc_printtpl_l"));
        sqlBuilder.append("flocaleid = ?", RequestContext.get().getLang().toString()).append(" and ");
        sqlBuilder.appendIn("fid", pkids);
        Map<String, TplData> tplLocaleMap=new HashMap<>(pkids.size());
        DB.query(DBRoute.basedata, sqlBuilder, rs -> {
            while (rs.next()) {
                String fId=rs.getString(1);
                TplData localeTplData= new TplData();
                localeTplData.setImgUrl(rs.getString(2));
                localeTplData.setPicWidth(rs.getInt(3));
                localeTplData.setPicHeight(rs.getInt(4));
                tplLocaleMap.put(fId,localeTplData);
            }
            return true;
        });

        // groupMap collects the cards of each group, and orderMap keeps the group's createtime,
        // taken when the group is first seen.
        Map<Long, List<TplData>> groupMap=new HashMap<>();
        Map<Long, Date> orderMap=new HashMap<>();
        for (Map.Entry<Object, DynamicObject> entry : collection.entrySet()) {

            DynamicObject obj = entry.getValue();
            DynamicObject group = obj.getDynamicObject("group");
            // Templates without a group are left out of both the card list and the cache.
            if(group==null){
                continue;
            }
            long groupId = group.getLong("id");
            String groupName = group.getString("name");
            String groupKey = group.getString("number");
            String tplId = obj.getString("id");
            String tplName = obj.getString("name");
            String direction = obj.getString("paperdirection");//A=横向，B=纵向
            TplData tplData = new TplData();
            tplData.setGroupId(groupId);
            tplData.setGroupKey(groupKey);
            tplData.setGroupName(groupName);
            tplData.setTplId(tplId);
            tplData.setTplName(tplName);
            tplData.setDirection(direction);


            //本地化图片数据，如果为空，则用默认的
            TplData localeData = tplLocaleMap.get(tplId);
            // With no localized row the card keeps a null picture reference and zero size, which
            // calcImageSize turns into 0 by 0.
            if(localeData!=null){
                tplData.setImgUrl(localeData.getImgUrl());
                tplData.setPicWidth(localeData.getPicWidth());
                tplData.setPicHeight(localeData.getPicHeight());
            }


            if(!groupMap.containsKey(groupId)){
                List list=new ArrayList();
                list.add(tplData);
                groupMap.put(groupId,list);
                orderMap.put(groupId,group.getDate("createtime"));
            }else{
                List<TplData> list = groupMap.get(groupId);
                list.add(tplData);
                groupMap.put(groupId,list);
            }
            // The cache is keyed by the same id string that becomes the card key suffix.
            cacheMap.put(obj.getString("id"),tplData);
        }

        List<TplGroupData> tplGroupList=new ArrayList<>(10);
        for(Map.Entry<Long,List<TplData>> entry:groupMap.entrySet()){
            long groupId=entry.getKey();
            List<TplData> tplDataList=entry.getValue();
            // Group key and name are read from the first card, since every card in a group was
            // filled from the same group object.
            TplData tplData=tplDataList.get(0);
            TplGroupData groupData=new TplGroupData(groupId,tplData.getGroupKey(), tplData.getGroupName(),tplDataList);
            groupData.setCreateTime(orderMap.get(groupId));
            tplGroupList.add(groupData);
        }

        // Groups are ordered by creation time, oldest first; order within a group follows the
        // iteration order of the loaded map. The card map is then stored in the page cache as JSON
        // for getTplData.
        tplGroupList=tplGroupList.stream().sorted(Comparator.comparing(TplGroupData::getCreateTime)).collect(Collectors.toList());

        //缓存到页面
        getPageCache().put(CACHE_TPLDATA_KEY,SerializationUtils.toJsonString(cacheMap));
        return tplGroupList;
    }

    /**
     * 生成模板编号
     * @param number 业务实体编号
     * @return 模板编号
     */
    @Override
    String genTplNumber(String number){
        // Appends _prtpl to the entity number, so demo_bill gives demo_bill_prtpl; propertyChanged
        // may add the ISV prefix afterwards.
        return number +"_prtpl";
    }

    /**
     * 自定义样式
     */
    private static class CustomStyle {

        /**
         * Encoded styles per type, computed at most once per plugin instance.
         */
        private Map<String,String> customStyle=new HashMap<>();
        public static final String IMGAP_SELECTED="imgapSelected";
        public static final String IMGAP_DEFAULT="imgapDefault";

        /**
         * Builds the CSS for a state, wraps it as JSON with a content field, Base64-encodes it
         * with the platform default charset and caches the result; an unknown type encodes null
         * content. The selected style draws a themed border and shows the preview icon in the
         * bottom-right corner, while the default style draws a grey border and shows the icon and
         * themed border only on hover.
         */
        public String getCustomStyle(String type){
            String style = customStyle.get(type);
            if (style != null) {
                return style;
            }
            if (StringUtils.equals(IMGAP_SELECTED, type)) {
                style = "${border: 1px solid 'themeColor';border-radius:4px}$ "
                        + ".FontIcon_font-icon_1ogd,.US6Vr-ci{position: absolute;right:4px;bottom:4px;display: inherit;z-index:100;}";
            } else if (StringUtils.equals(IMGAP_DEFAULT, type)) {
                style = "${border: 1px solid #E5E5E5;border-radius:4px}$ "
                        + ".FontIcon_font-icon_1ogd,.US6Vr-ci{display:none}$:hover {border: 1px solid 'themeColor';}$:hover "
                        + ".FontIcon_font-icon_1ogd,.US6Vr-ci{position: absolute;right:4px;bottom:4px;display: inherit;z-index:100;}";
            }
            JSONObject json = new JSONObject();
            json.put("content", style);

            style = Base64.getEncoder().encodeToString(json.toJSONString().
                    getBytes(Charset.defaultCharset()));
            customStyle.put(type,style);
            return style;
        }
    }

    /**
     * Card data for one library template; queryTplData writes it to the page cache as JSON, and
     * the map constructor rebuilds it from that form.
     */
    private static class TplData {
        private String tplId;
        private String tplName;
        private String direction;
        private String imgUrl;
        private int picWidth;
        private int picHeight;
        private long groupId;
        private String groupKey;
        private String groupName;

        public TplData(){

        }

        /**
         * Reads the property names written when queryTplData serialized the cache map, one key per
         * field.
         */
        public TplData(Map obj){
            tplId=(String)obj.get("tplId");
            tplName=(String)obj.get("tplName");
            direction=(String)obj.get("direction");
            imgUrl=(String)obj.get("imgUrl");
            picWidth=(Integer)obj.get("picWidth");
            picHeight=(Integer)obj.get("picHeight");
            groupId=(Long)obj.get("groupId");
            groupKey=(String)obj.get("groupKey");
            groupName=(String)obj.get("groupName");
        }

        public String getTplId() {
            return tplId;
        }

        public void setTplId(String tplId) {
            this.tplId = tplId;
        }

        public String getTplName() {
            return tplName;
        }

        public void setTplName(String tplName) {
            this.tplName = tplName;
        }

        public String getDirection() {
            return direction;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public int getPicWidth() {
            return picWidth;
        }

        public void setPicWidth(int picWidth) {
            this.picWidth = picWidth;
        }

        public int getPicHeight() {
            return picHeight;
        }

        public void setPicHeight(int picHeight) {
            this.picHeight = picHeight;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public void setGroupKey(String groupKey) {
            this.groupKey = groupKey;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }
    }

    private static class TplGroupData {
        private long groupId;
        private String groupKey;
        private String groupName;
        private Date createTime;
        private List< TplData> items;

        /**
         * One anchor section: group id, key and name, its cards, and the creation time that
         * queryTplData uses to order sections.
         */
        public TplGroupData(long groupId,String groupKey,String groupName, List<TplData> items) {
            this.groupId=groupId;
            this.groupKey=groupKey;
            this.groupName = groupName;
            this.items = items;
        }

        public long getGroupId() {
            return groupId;
        }

        public void setGroupId(long groupId) {
            this.groupId = groupId;
        }

        public String getGroupName() {
            return groupName;
        }

        public void setGroupName(String groupName) {
            this.groupName = groupName;
        }

        public List<TplData> getItems() {
            return items;
        }

        public void setItems(List<TplData> items) {
            this.items = items;
        }

        public String getGroupKey() {
            return groupKey;
        }

        public void setGroupKey(String groupKey) {
            this.groupKey = groupKey;
        }

        public Date getCreateTime() {
            return createTime;
        }

        public void setCreateTime(Date createTime) {
            this.createTime = createTime;
        }
    }

}
