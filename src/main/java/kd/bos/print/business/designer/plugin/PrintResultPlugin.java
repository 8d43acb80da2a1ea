/*
 * Handles a print result form's toolbar operations on its detail entry. "download" builds a
 * download URL from the task id and the current detail row's id and opens it. "delete" removes
 * every detail row's file from the attachment file service unless disktype is "2". A static helper
 * opens a picture viewer, sending a client action to AbstractFormView instances and calling the
 * view's own method on any other view.
 */
package kd.bos.print.business.designer.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.AbstractFormView;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PrintResultPlugin extends AbstractFormPlugin implements RowClickEventListener
{
    
    @Override
    public void initialize()
    {
        super.initialize();
        EntryGrid entryGrid = this.getControl("bos_print_result_detail");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args)
    {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();

        if ("download".equals(operateKey))
        {
            Object taskId = this.getModel().getValue("id");
            DynamicObjectCollection collection = this.getModel().getEntryEntity("bos_print_result_detail");
            int index = this.getModel().getEntryCurrentRowIndex("bos_print_result_detail");
            // A negative index means no detail row is current, so nothing is opened and the
            // operation goes on.
            if(index < 0){
                return;
            }
            
            DynamicObject entryObj = collection.get(index);
            Object attachId = entryObj.get("id");
            String downloadUrl  = "api/print/download.do?taskId=%s&attachId=%s";
            // Example: taskId 12 and attachId 34 give
            // "api/print/download.do?taskId=12&attachId=34", a relative URL.
            downloadUrl = String.format(downloadUrl, taskId, attachId);
            this.getView().openUrl(downloadUrl);
        }
        else if ("delete".equals(operateKey))
        {
            DynamicObjectCollection collection = this.getModel().getEntryEntity("bos_print_result_detail");
            // String.valueOf turns a null value into "null", which is not "2", so the files are
            // still deleted.
            String diskType = String.valueOf(this.getModel().getValue("disktype"));
            if(!"2".equals(diskType)){
                for(DynamicObject entryObj:collection){
                    String path = entryObj.getString("filepath");
                    // Each row's file is deleted before the operation runs, and these deletions
                    // are not undone if the operation later fails.
                    FileServiceFactory.getAttachmentFileService().delete(path);
                }
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent event)
    {
    }
    
    public static void showPictureView(IFormView view, String[] urls, int activeIndex){
        
        // An AbstractFormView gets a "showPictureView" client action with the URLs, the active
        // index and isStaticImage set to true; any other view uses its own showPictureView.
        if(view instanceof AbstractFormView){
            Map<String, Object> jo = new HashMap<>();
            jo.put("urls", urls);
            jo.put("activeIndex", activeIndex);
            jo.put("isStaticImage", true);
            AbstractFormView abstractFormView = (AbstractFormView)view;
            abstractFormView.getClientProxy().addAction("showPictureView", jo);
        }else{
            view.showPictureView(urls, activeIndex);
        }
    }

}
