import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.AbstractFormView;
import kd.bos.form.control.PrintDesigner;
import kd.bos.host.FormHost;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;

/**
 * The host's part, once: the stand-in platform opens the template management list, creates a template
 * through the new-template guide for the sample form (users, bos_user), opens it in the designer, saves,
 * previews and exports it, and prints what each step gave back.
 */
public class PrintTemplateExample {

    public static void main(String[] args) {
        // The platform's data the host sets: a cloud with an app holding the sample form, one user record.
        DB.execute(DBRoute.meta, "insert into t_meta_bizcloud (fid, fnumber, fsequence) values (?, ?, ?)", "democloud", "democloud", 1);
        DB.execute(DBRoute.meta, "insert into t_meta_bizapp (fid, fnumber, fbizcloudid, fsequence, fvisible) values (?, ?, ?, ?, ?), (?, ?, ?, ?, ?)",
                "demoapp", "demoapp", "democloud", 1, "1", "ctsapp", "cts", "democloud", 2, "1");
        DB.execute(DBRoute.meta, "insert into t_meta_formdesign (fid, fnumber, fmodeltype, fentityid, fbizappid) values (?, ?, ?, ?, ?)",
                "bos_user", "bos_user", "BaseFormModel", "bos_user", "demoapp");
        DB.execute(DBRoute.basedata, "insert into t_sec_user (fid, fnumber, fname) values (?, ?, ?)", 100001L, "zhangsan", "张三");

        ListShowParameter listParameter = new ListShowParameter();
        listParameter.setFormId("bos_manageprinttpl");
        ListView list = (ListView) FormHost.open(listParameter);
        System.out.println("list opened: " + list.getTreeModel().getRoot().getChildren().size() + " cloud(s) in the tree, "
                + list.getRows().size() + " template(s)");

        list.clickTreeNode("app_demoapp");
        list.doOperation("donothing_new");
        AbstractFormView guide = list.getLastChildView();
        guide.getModel().setValue("bizentity", "bos_user");
        guide.getModel().setValue("name", new LocaleString("用户卡片"));
        guide.click("btnok");
        System.out.println("guide returned: " + guide.getReturnData() + " " + guide.getNotifications());

        AbstractFormView designer = list.getLastChildView();
        String tplId = (String) designer.getFormShowParameter().getCustomParam("id");
        JSONObject open = (JSONObject) JSON.toJSON(designer.getClientProxy().getLastCall("open").getArgs().get(0));
        JSONObject metadata = open.getJSONObject("Metadata");
        System.out.println("designer opened template " + tplId + ": number " + metadata.getJSONObject("paper").get("key")
                + ", " + open.getJSONArray("Datasource").size() + " data source(s), " + open.getJSONArray("Function").size()
                + " function categories");

        // The client posts back the metadata it was opened with, changed.
        metadata.getJSONObject("paper").put("name", Map.of("zh_CN", "用户卡片（改）"));
        ((PrintDesigner) designer.getControl("printdesigner")).setContent(metadata);
        designer.click("save");
        System.out.println("save: " + designer.getNotifications());
        designer.click("preview");
        System.out.println("preview: " + designer.getOpenedUrls());

        list.refresh();
        Object row = list.getRows().stream().filter(r -> tplId.equals(r.getString("printtplid_id")))
                .map(r -> r.getPkValue()).findFirst().orElse(null);
        list.selectRows(row);
        list.doOperation("donothing_export");
        List<String> downloads = list.getDownloads();
        System.out.println("export: " + downloads + " " + list.getNotifications());
    }
}
