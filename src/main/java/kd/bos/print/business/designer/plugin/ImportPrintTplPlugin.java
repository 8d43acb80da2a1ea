/*
 * Runs a form that imports print templates from an uploaded file. Upload and remove events from
 * the attachment panel write or clear the file's JSON info in the page cache under one shared key.
 * A confirm click reads that key back and picks the print-template or library-template importer
 * from the "TplType" parameter. It then streams the file from the temp file cache into doImport
 * and reports the counts, so an upload must come before confirm or only a tip appears.
 */
package kd.bos.print.business.designer.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.business.designer.TplType;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.migrate.AbstractImpExp;
import kd.bos.print.business.metedata.service.migrate.LibraryTplImpExp;
import kd.bos.print.business.metedata.service.migrate.PrintTplImpExp;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;

public class ImportPrintTplPlugin extends AbstractFormPlugin implements UploadListener
{
    private static final Log logger = LogFactory.getLog(ImportPrintTplPlugin.class);
    private static final String PROJECT_NAME = "bos-print-business";
    private static AbstractTplService tplService;
    private static BosPrintBusinessServiceImpl printBusinessService = new BosPrintBusinessServiceImpl();
    /**
     * 5L * 1024 * 1024 = 5,242,880 bytes; the long literal makes the arithmetic run in long.
     */
    private long LIMITSIZ = 5L * 1024 * 1024;
    
    
    /**
     * Page-cache key shared by upload (writes), remove (clears) and click (reads); it holds the
     * JSON of one uploaded file's info.
     */
    private static final String CACHE_FILE = "cachefile";
    
    @Override
    public void registerListener(EventObject event)
    {
        
        // Clicks on "confirm" go to click(), and the panel's upload and remove events go to this
        // plugin's upload() and remove().
        this.addClickListeners(new String[]{"confirm"});
        AttachmentPanel attachmentPanel = this.getView().getControl("attachmentpanelap");
        attachmentPanel.addUploadListener(this);
        
    }
    
    @Override
    public void click(EventObject evt)
    {
        String key = ((Control)evt.getSource()).getKey();
        switch(key)
        {
            case "confirm":
                // Blank until an upload has been stored, and blank again after the attachment is
                // removed.
                String cacheFile = getPageCache().get(CACHE_FILE);
                if(StringUtils.isBlank(cacheFile)){
                    getView().showTipNotification(
                            ResManager.loadKDString("请上传文件。","ImportPrintTplPlugin_5", PROJECT_NAME), 3000);
                    return;
                }
                // The JSON written by upload() is read back as a map; importTpl needs its "url"
                // entry.
                Map<String,Object> fileInfo = (Map<String, Object>) SerializationUtils.fromJsonString(cacheFile, Map.class);
                importTpl(fileInfo);
                break;
            default:
        }
    }
    
    private void importTpl(Map<String,Object> fileInfo)
    {
        String tplType = (String) getView().getFormShowParameter().getCustomParam("TplType");
        // Enum valueOf needs the parameter to be the exact name of a TplType constant; any
        // constant other than PrintTpl selects the library importer.
        boolean isPrintTpl = TplType.valueOf(tplType) == TplType.PrintTpl;

        AbstractImpExp impExpService;
        if (isPrintTpl)
        {
            impExpService = new PrintTplImpExp();
        }
        else
        {
            impExpService = new LibraryTplImpExp();
        }

        String url = (String)fileInfo.get("url");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // try-with-resources closes the stream whether doImport returns or throws.
        try (InputStream inputStream = cache.getInputStream(url);)
        {
            // The result map is read by the keys "success", "count", "message" and
            // "isDuplicateNumber"; success and count are unboxed from Integer.
            Map result = impExpService.doImport(inputStream);
            int success = (Integer) result.get("success");
            int count = (Integer) result.get("count");
            List errMsg = (List) result.get("message");
            // 查看数据导入结果中是否包含编码重复的模板
            Object isDuplicateNumber = result.get("isDuplicateNumber");
            String duplicateNumberMsg = "";
            // The note is set only when the value is the string "true"; any other value leaves it
            // empty.
            if (StringUtils.equals("true", (String) isDuplicateNumber)){
                duplicateNumberMsg =
                        ResManager.loadKDString("由于存在编码重复的模板，导入后模板编码已重新生成。", "ImportPrintTplPlugin_4", PROJECT_NAME);
            }
            // Example: count 3 and success 3 give the short message; success 2 gives the message
            // that lists the failure reasons.
            if (success == count)
            {
                // 导入完成 共%d个模板 导入成功 %d个
                String showMsg =
                        ResManager.loadKDString("导入完成，共%1$s个模板，导入成功%2$s个。%3$s", "ImportPrintTplPlugin_0", PROJECT_NAME);
                // Here the duplicate-number note fills the %3$s slot, so it ends the sentence.
                showMsg = String.format(showMsg, count, success, duplicateNumberMsg);
                this.getView().showMessage(showMsg);

                this.getView().close();
            }
            else
            {
                // 导入完成%d个模板 导入成功 %d个 错误信息：\n%s;
                String showMsg =
                        ResManager.loadKDString("导入完成，共%1$s个模板，导入成功%2$s个。失败原因：\n%3$s", "ImportPrintTplPlugin_1", PROJECT_NAME);
                // Here %3$s takes the error lines joined by newlines, so the duplicate note is
                // appended after formatting instead.
                showMsg = String.format(showMsg, count, success, StringUtils.join(errMsg.toArray(), "\n"))
                        + duplicateNumberMsg;
                this.getView().showMessage(
                        ResManager.loadKDString("温馨提示", "ImportPrintTplPlugin_2", PROJECT_NAME),
                        showMsg, MessageTypes.Commit);
                
                // The form closes after either message, so each import ends the dialog.
                this.getView().close();
            }
            

        }
        catch (IOException ex)
        {
            // IOException from opening or closing the stream is logged and shown, and the form
            // stays open for another try.
            logger.error(ex);
            this.getView().showErrorNotification(ex.getMessage());
        }
    }
    
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event)
    {
    }
    
    @Override
    public void upload(UploadEvent event)
    {
        // A null event is reported with the same file-server message as a missing URL array.
        if (event == null)
        {
            // 文件上传失败，请确认文件服务器zk配置是否正确。
            this.getView().showErrorNotification(
                    ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "ImportPrintTplPlugin_3", PROJECT_NAME));
            return;
        }

        Object[] urls = event.getUrls();
        if (urls == null)
        {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "ImportPrintTplPlugin_3", PROJECT_NAME));
            return;
        }
        // Only the first entry is kept; a later upload overwrites the cached value.
        Object fileInfo =  urls[0];
        getPageCache().put(CACHE_FILE,SerializationUtils.toJsonString(fileInfo));
    }
    
    @Override
    public void remove(UploadEvent event)
    {
        // Clearing the key makes a later confirm click show the upload tip again.
        getPageCache().remove(CACHE_FILE);
    }
}
