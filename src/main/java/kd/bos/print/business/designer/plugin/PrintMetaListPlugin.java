/*
 * Drives the print template list. It hides rows and the type column for tenants that pass a
 * version check. An "exportsource" toolbar click exports the selected template's resource files as
 * an XML download. The export loads the design data, parses it and collects resource ids from the
 * paper background and from image controls. It fetches those resources, reads any missing bytes
 * from the image file service and base64-encodes each one into SvcResourceXml. The result is
 * marshalled as UTF-8 XML, saved to the temp file cache and opened as a URL, and failures surface
 * as an error notification.
 */
package kd.bos.print.business.designer.plugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Image;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.DesignMetadata;
import kd.bos.print.business.metedata.bean.SvcResourceXml;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.metedata.service.PrintTplService;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;

public class PrintMetaListPlugin  extends AbstractListPlugin
{
    private static Log log = LogFactory.getLog(PrintMetaListPlugin.class);
    
    /**
     * Key of the list control whose current row supplies the template id.
     */
    private static final String BILLLISTAP = "billlistap"; 
    /**
     * One static service instance, shared by every instance of this plugin.
     */
    private static PrintTplService tplService = new PrintTplService();
    
    private static final String PROJECT_NAME = "bos-print-business";

    @Override
    public void registerListener(EventObject event)
    {
        super.registerListener(event);
        addItemClickListeners("exportsource");
    }
    
    @Override
    public void setFilter(SetFilterEvent event){
        // 新版本租户只显示类型为B的模板
        if (ConfigConstUtil.isNewTenantOfVersion(7))
        {
            // Only rows whose "type" equals "B" are listed; when the check fails, no custom filter
            // is added.
            event.addCustomQFilter(new QFilter("type", "=", "B"));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        // Uses the same check as setFilter, so the type column is dropped exactly when every
        // listed row is type "B".
        if (ConfigConstUtil.isNewTenantOfVersion(7))
        {
            // 移除类型列
            List<IListColumn> listColumns = args.getListColumns();
            Iterator<IListColumn> iterator = listColumns.iterator();
            // Removing through the iterator avoids a ConcurrentModificationException, and the
            // break removes only the first column keyed "type".
            while(iterator.hasNext()){
                IListColumn column = iterator.next();
                if("type".equals(column.getListFieldKey())){
                    iterator.remove();
                    break;
                }
            }
            args.setListColumns(listColumns);
        }
        return;
    }
    
    @Override
    public void addItemClickListeners(String... itemKeys)
    {
        super.addItemClickListeners(itemKeys);
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        String itemKey = evt.getItemKey();
        // Any exception from export, including a wrapped KDBizException, is logged and shown as an
        // error notification.
        if("exportsource".equals(itemKey)){
            try
            {
                export();
            }
            catch (Exception ex)
            {
                log.error(ex);
                this.getView().showErrorNotification(ex.getMessage());
            }
        }
    }
    
    private void export() throws Exception
    {
        BillList billList = this.getView().getControl(BILLLISTAP);
        // The current selected row's primary key is cast to String, so the template id must be a
        // string key.
        ListSelectedRow listSelectedRow = billList.getCurrentSelectedRowInfo();
        // 模板ID
        Object tplId = listSelectedRow.getPrimaryKeyValue();

        DesignMetadata tplObj = tplService.getDesignMeta((String) tplId);
        String tplData = tplObj.getData();

        // A template with no design data cannot be parsed, so a tip is shown and nothing is
        // exported.
        if (tplData == null)
        {
            // Please Select a New Print Template.
            this.getView().showTipNotification("Please Select a New Print Template.");
            return;
        }
        PrintMetadata metadata = PrintMetadataUtil.parseMetadata(tplData);
        
        // Ids come in order: the background image first, then image controls page by page.
        List<Long> sourceIds = scanResourceIds(metadata);
        
        // With no resource ids there is nothing to write, so no file is produced.
        if (sourceIds.isEmpty())
        {
            // 当前模板没有资源文件，无需导出。
            this.getView().showTipNotification(ResManager.loadKDString("当前模版没有资源文件，无需导出。", "PrintMetaListPlugin_0",
                    PROJECT_NAME));
            return;
        }

        List<TplResource> resources =
                BosPrintBusinessServiceImpl.getFileListInfo(sourceIds);
        
        SvcResourceXml svcResourceXml = new SvcResourceXml();
        
        for(TplResource resource:resources){
            SvcResourceXml.ResourceItem item = new SvcResourceXml.ResourceItem();
            String url = resource.getUrl();
            byte[] data = resource.getData();
            // Resources without inline data but with a non-blank URL are read first. Every resource
            // with data is written to the XML; one with neither data nor URL is left out.
            if(data == null && StringUtils.isNotBlank(url))
            { 
                data = this.readFile(url);
            }
            if(data != null)
            {
                // The resource id becomes the item's only primary-key column; for example, rcId
                // 1001 becomes "1001".
                SvcResourceXml.PKCol pkCol = new SvcResourceXml.PKCol();
                pkCol.setValue(resource.getRcId()+"");
                item.setPkCols(Collections.<SvcResourceXml.PKCol>singletonList(pkCol));
                // Base64 turns the binary content into text that can sit inside the XML.
                item.setData(Base64.getEncoder().encodeToString(data));
                svcResourceXml.add(item);
            }
        }
        
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream,
                        StandardCharsets.UTF_8))
        {
            JAXBContext cont = JAXBContext.newInstance(SvcResourceXml.class);
            Marshaller marshaller = cont.createMarshaller();
            marshaller.marshal(svcResourceXml, outputStreamWriter);

            // OutputStreamWriter buffers encoded characters, so without this flush toByteArray
            // could miss the end of the XML.
            outputStreamWriter.flush();

            TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
            // The file is named after the template's localized name plus ".xml", and 60 is passed
            // to the cache as the entry's lifetime.
            String url = cache.saveAsUrl(metadata.getName().getLocaleValue()+".xml", outputStream.toByteArray(), 60); // 缓存数据
            this.getView().openUrl(url);
        }
        catch (Exception ex)
        {
            log.error(ex);
            // Marshal or cache failures are rethrown as KDBizException with the same message, and
            // itemClick catches and shows it.
            throw new KDBizException(ex.getMessage());
        }
    }
    
    private List<Long> scanResourceIds(PrintMetadata metadata){
        
        List<Long> sourceIds = new ArrayList<Long>();
        List<List<Control>> pages = metadata.getPages();
        Paper paper = metadata.getPaper();
        // 排除空字符串导致的异常
        String bgImgRcId = paper.getBgImgRcId();
        if (StringUtils.isNotBlank(bgImgRcId))
        {
            // A non-blank value that is not numeric still throws NumberFormatException here.
            sourceIds.add(Long.parseLong(bgImgRcId));
        }
        
        for(List<Control> page:pages){
            for(Control control:page){
                // Only Image controls can refer to resource files; every other control is skipped.
                if(!(control instanceof Image)){
                    continue;
                }
                Image image = (Image) control;
                String datasource = image.getDataSource();
                String bindField = image.getBindField();
                // 图片类型挂载方式
                // 不从附件面板取图片资源的，并且图片绑定的字段有值才能算为从资源取图片的情况
                if(StringUtils.isBlank(datasource) && StringUtils.isNotBlank(bindField)){
                    // The bind field is parsed as a resource id, for example "2002" becomes 2002L;
                    // two images sharing an id add it twice.
                    sourceIds.add(Long.parseLong(bindField));
                }
            }
        }
        
        return sourceIds;
    }
    
    /**
     * 读取文件到字节数组中。
     */
    private byte[] readFile(String url) throws Exception{
        // Copies the image file service stream into memory, at most 4096 bytes per read, until
        // read returns -1. For example, 10,000 bytes read in full chunks take 4096 + 4096 + 1808.
        try (InputStream inputStream = FileServiceFactory.getImageFileService().getInputStream(url);
                ByteArrayOutputStream output = new ByteArrayOutputStream();)
        {
            byte[] buffer = new byte[4096];
            int n = 0;
            while ((n = inputStream.read(buffer)) != -1)
            {
                output.write(buffer, 0, n);
            }

            return output.toByteArray();
        }
    }
    

}
