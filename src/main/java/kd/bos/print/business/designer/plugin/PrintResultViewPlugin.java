/*
 * Shows the attachments produced by one print task in an entry grid and lets the user preview or
 * download them. afterCreateNewData reads the task id from the form's custom parameters, loads the
 * task result and fills one grid row per attachment. entryRowClick remembers the clicked row, and
 * the single-row preview and download operations in beforeDoOperation act on that row. The batch
 * actions work on the grid's selected rows: batch preview opens or downloads one URL per row,
 * while batch download copies the chosen files into a timestamped work folder, zips them,
 * publishes the zip as a temporary print URL and then deletes the folder.
 */
package kd.bos.print.business.designer.plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.dto.AppType;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.print.business.metedata.service.TplFileUtil;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

import org.apache.commons.io.IOUtils;

/**
 * 打印汇总结果
 */
public class PrintResultViewPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private final static Log log = LogFactory.getLog(PrintResultViewPlugin.class);

    /**
     * Last row clicked in the attachment grid, set by entryRowClick. As an int it starts at 0, so
     * before any click the single-row operations act on the first row.
     */
    private int rowIndex;

    private static final String ATTACH_DETAIL = "attachdetail";
    private static final String BTN_BATCH_PREVIEW = "batchpreview";
    private static final String BTN_BATCH_DOWNLOAD = "batchdownload";
    private static final String BASE_DIR = "bos_print_resultview";
    /**
     * Root folder for batch-download zips; each run works in its own timestamped subfolder beneath
     * it, which is removed afterwards.
     */
    private static String WORK_DIR = System.getProperty("user.home") + File.separator + "KINGDEEDOWNLOAD";

    static {
        WORK_DIR = PrintFileUtil.normalize(WORK_DIR);
    }

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid attachGrid = getControl(ATTACH_DETAIL);
        // Row clicks must be registered so rowIndex follows the user; batch preview is wired both
        // as a plain click and as an item of the "advcontoolbarap" toolbar.
        attachGrid.addRowClickListener(this);
        this.addClickListeners(BTN_BATCH_PREVIEW);
        this.addItemClickListeners("advcontoolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (BTN_BATCH_PREVIEW.equals(evt.getItemKey())) {
            batchPreview();
        } else if (BTN_BATCH_DOWNLOAD.equals(evt.getItemKey())) {
            batchDownload();
        }
    }

    @Override
    public void click(EventObject event) {
        // Only batch preview is handled here; batch download is reachable only through the toolbar
        // item in itemClick.
        Control c = (Control) event.getSource();
        String key = c.getKey();
        if (BTN_BATCH_PREVIEW.equals(key)) {
            batchPreview();
        }
    }

    /**
     * 批量预览
     */
    private void batchPreview() {
        EntryGrid attachGrid = getControl(ATTACH_DETAIL);
        int[] selectRows = attachGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要预览的数据。", "PrintResultViewPlugin_0", "bos-print-business"));
            return;
        }
        // 下载
        Object taskId = getModel().getValue("taskid");
        // Tells which client opened the form; String.valueOf turns a missing value into "null",
        // which never matches DingTalk, so those clients get a new window.
        Object openSource = this.getView().getFormShowParameter().getCustomParam("openSource");
        for (int rowIndex : selectRows) {
            DynamicObject entryObj = this.getModel().getEntryRowEntity(ATTACH_DETAIL, rowIndex);
            Object attachId = entryObj.get("attachid");
            // For example, taskId 100 and attachId 7 give
            // "api/print/download.do?taskId=100&attachId=7".
            String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
            downloadUrl = String.format(downloadUrl, taskId, attachId);
            // 钉钉不支持新开窗, 提供下载功能, 浏览器原样
            if (AppType.DingTalk.getName().equalsIgnoreCase(String.valueOf(openSource))) {
                downloadUrl += "&downloadAttach=true";
                this.getView().download(downloadUrl);
            } else {
                this.getView().openUrl(downloadUrl);
            }
        }
    }

    /**
     * 批量下载
     */
    private void batchDownload() {
        EntryGrid attachGrid = getControl(ATTACH_DETAIL);
        int[] selectRows = attachGrid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要下载的数据。", "PrintResultViewPlugin_2",
                    "bos-print-business"));
            return;
        }
        // Ids are kept in string form so they can be matched by equality against the task result's
        // attachments below.
        List<String> attachIds = new ArrayList<>(selectRows.length);
        for (int rowIndex : selectRows) {
            DynamicObject entryObj = this.getModel().getEntryRowEntity(ATTACH_DETAIL, rowIndex);
            attachIds.add(String.valueOf(entryObj.get("attachid")));
        }
        // 下载
        Object taskId = getModel().getValue("taskid");
        PrtTaskResult prtResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(taskId), false);
        List<PrtTaskResult.Attach> attachList = prtResult.getAttach();
        // The filter keeps the task result's own order, not the selection order, and that order
        // decides the zip's name below.
        attachList = attachList.stream().filter(attach -> attachIds.contains(attach.getAttachId()))
                .collect(Collectors.toList());
        // A null result means the zip failed and was logged, so no download is started and the
        // user is told.
        String zipUrl = zipPdfAttachList(attachList, prtResult.getDiskType());
        if (zipUrl != null) {
            this.getView().download(zipUrl);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("下载失败。", "PrintResultViewPlugin_3",
                    "bos-print-business"));
        }
    }

    /**
     * 将已选附件打包成zip格式
     *
     * @param attachList 已选附件集合
     * @param diskType 磁盘类型
     */
    private String zipPdfAttachList(List<PrtTaskResult.Attach> attachList, String diskType) {
        InputStream in = null;

        // Millisecond timestamp keeps each run's files apart; curWorkPath is deleted in finally
        // whatever the outcome.
        String curDir = System.currentTimeMillis() + "";
        String curWorkPath = WORK_DIR + File.separator + curDir;
        String localPath = curWorkPath + File.separator + BASE_DIR;

        try {
            File file = new File(localPath);
            if (!file.exists()) {
                file.mkdirs();
            }

            for (PrtTaskResult.Attach attach : attachList) {
                String fileName = attach.getFileName();
                String filePath = attach.getFilePath();
                // Each file is written under its own name, so two attachments with the same file
                // name leave only the last one in the folder.
                try (FileOutputStream fileOutputStream = new FileOutputStream(localPath + File.separator + fileName);) {
                    // Disk type "2" is read through PrintFileUtil; any other type is read from the
                    // attachment file service.
                    try (InputStream fileInputStream = ("2".equals(diskType)) ?
                            PrintFileUtil.getFileInputStream(filePath, "2") :
                            FileServiceFactory.getAttachmentFileService().getInputStream(filePath)) {
                        IOUtils.copy(fileInputStream, fileOutputStream, 2048);
                    }
                }
            }

            // Stays "bos_print_resultview" when the list is empty or the first file name is empty.
            String zipFileName = BASE_DIR;
            String firstPdfName;
            if (!CollectionUtils.isEmpty(attachList) &&
                    !StringUtils.isEmpty(firstPdfName = attachList.get(0).getFileName())) {
                //eg: 有首张pdf，为f1.pdf，则zip名为f1.zip
                zipFileName = firstPdfName.split("\\.")[0];
            }

            String zipName = zipFileName + ".zip";
            // The zip is built from everything in localPath, and its path is returned for reading
            // back.
            String zipPath = TplFileUtil.zipFiles(zipName, localPath);
            // 导出
            Path downloadPath = Paths.get(zipPath);
            in = Files.newInputStream(downloadPath);

            // The stream is closed in finally only after saveAsPrintTempUrl has consumed it.
            return PrintFileUtil.saveAsPrintTempUrl(in, zipName, false);
        } catch (Exception e) {
            // Any failure during copying, zipping or saving ends here and the method returns null.
            log.error(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            // Removes the whole timestamped folder, including the local zip, on success and on
            // failure alike.
            TplFileUtil.deleteFiles(new File(curWorkPath));
        }

        return null;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        boolean isDownloadOp = false;
        // The assignment runs only when the key is not "preview", so isDownloadOp is true just for
        // "download".
        if ("preview".equals(operateKey) || (isDownloadOp = "download".equals(operateKey))) {
            if (rowIndex < 0) {
                return;
            }
            Object taskId = getModel().getValue("taskid");
            DynamicObject entryObj = this.getModel().getEntryRowEntity(ATTACH_DETAIL, rowIndex);
            Object attachId = entryObj.get("attachid");
            String downloadUrl = "api/print/download.do?taskId=%s&attachId=%s";
            downloadUrl = String.format(downloadUrl, taskId, attachId);
            // 钉钉不支持新开窗, 提供下载功能, 浏览器原样
            Object openSource = this.getView().getFormShowParameter().getCustomParam("openSource");
            // "download" always triggers a file download; "preview" downloads only for DingTalk
            // and otherwise opens the URL.
            if (AppType.DingTalk.getName().equalsIgnoreCase(String.valueOf(openSource)) || isDownloadOp) {
                downloadUrl += "&downloadAttach=true";
                this.getView().download(downloadUrl);
            } else {
                this.getView().openUrl(downloadUrl);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object taskId = formShowParameter.getCustomParam("taskId");
        if (Objects.isNull(taskId)) {
            return;
        }
        // Unlike batchDownload, this uses the one-argument overload.
        PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(String.valueOf(taskId));
        List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
        getModel().setValue("taskid",taskId);
        // Creates exactly one row per attachment first, so the loop can fill rows by index 0 to
        // n-1 and lock each file name.
        getModel().batchCreateNewEntryRow(ATTACH_DETAIL, attachList.size());
        int i = 0;
        for (PrtTaskResult.Attach attach : attachList) {
            getModel().setValue("attachid", attach.getAttachId(), i);
            getModel().setValue("filename", attach.getFileName(), i);
            getView().setEnable(Boolean.FALSE, i, "filename");
            i++;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        // Remembered for the next preview or download operation.
        rowIndex = e.getRow();
    }

}
