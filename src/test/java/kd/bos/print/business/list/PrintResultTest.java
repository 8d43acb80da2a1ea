/*
 * Exercises two print result forms: bos_print_result, whose model is filled directly by result,
 * and bos_print_resultview, which loads a task saved through PrtTaskResultServiceHelper by its
 * taskId custom parameter. Files are uploaded to the attachment file service; the tests check the
 * download URLs the forms open, which stored files the delete operation removes depending on disk
 * type, and the zip that batch download writes to the temporary file cache.
 */
package kd.bos.print.business.list;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.AbstractFormView;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.FormHost;
import kd.bos.print.business.designer.plugin.PrintResultPlugin;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/** The print result forms. */
class PrintResultTest {

    private static final FileService FILES = FileServiceFactory.getAttachmentFileService();

    private static AbstractFormView open(String formId, String taskId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCustomParam("taskId", taskId);
        return FormHost.open(p);
    }

    /**
     * Fills the header id and disk type, then one detail row per path with id id*10+i; id 71 with
     * two paths gives rows 710 and 711, so clicking row 1 yields attachId=711.
     */
    private static AbstractFormView result(long id, String diskType, String... paths) {
        AbstractFormView view = open("bos_print_result", null);
        view.getModel().setValue("id", id);
        view.getModel().setValue("disktype", diskType);
        view.getModel().batchCreateNewEntryRow("bos_print_result_detail", paths.length);
        for (int i = 0; i < paths.length; i++) {
            view.getModel().setValue("id", id * 10 + i, i);
            // filepath holds the value returned by upload, not the path passed in.
            view.getModel().setValue("filepath", FILES.upload(paths[i], new byte[]{1}), i);
        }
        return view;
    }

    @Test
    void resultDownloadsTheClickedFileAndDeletesStoredFiles() {
        // With no detail rows, download opens no URL.
        AbstractFormView empty = result(70, "1");
        empty.doOperation("download");
        assertTrue(empty.getOpenedUrls().isEmpty());
        AbstractFormView view = result(71, "1", "r1/a.pdf", "r1/b.pdf");
        ((EntryGrid) view.getControl("bos_print_result_detail")).rowClick(1);
        view.doOperation("download");
        assertEquals("api/print/download.do?taskId=71&attachId=711", view.getOpenedUrls().get(0));
        // With disk type 1, delete removes every stored file of the detail rows from the file
        // service.
        view.doOperation("delete");
        assertThrows(KDException.class, () -> FILES.getInputStream("r1/a.pdf"));
        assertThrows(KDException.class, () -> FILES.getInputStream("r1/b.pdf"));

        // With disk type 2 the file survives delete; reading its first byte gives the uploaded 1.
        AbstractFormView kept = result(72, "2", "r1/c.pdf");
        kept.doOperation("delete");
        assertEquals(1, assertDoesNotThrow(() -> FILES.getInputStream("r1/c.pdf").read()));

        // Showing pictures of the two urls starting at index 1 is expected to send isStaticImage
        // true to the client.
        PrintResultPlugin.showPictureView(view, new String[]{"u1", "u2"}, 1);
        assertEquals(true, ((Map<?, ?>) view.getClientProxy().getLastCall("showPictureView").getArgs().get(0)).get("isStaticImage"));
    }

    @Test
    void resultViewPreviewsDownloadsAndZipsTheChosenFiles() throws Exception {
        PrtTaskResult task = new PrtTaskResult("rvtask1", "1");
        task.getAttach().add(new PrtTaskResult.Attach("a1", "first.pdf", FILES.upload("rv/1.pdf", "one".getBytes()), "B"));
        task.getAttach().add(new PrtTaskResult.Attach("a2", "second.pdf", FILES.upload("rv/2.pdf", "two".getBytes()), "B"));
        PrtTaskResultServiceHelper.saveResult(task);
        AbstractFormView view = open("bos_print_resultview", "rvtask1");
        assertEquals("second.pdf", view.getModel().getEntryRowEntity("attachdetail", 1).getString("filename"));
        // The file name cells are read-only.
        assertEquals(false, view.getEnableStates().get("filename#1"));

        EntryGrid grid = view.getControl("attachdetail");
        grid.rowClick(1);
        view.doOperation("preview");
        view.doOperation("download");
        // Preview opens the plain download URL; download adds downloadAttach=true and goes to the
        // downloads instead.
        assertEquals(List.of("api/print/download.do?taskId=rvtask1&attachId=a2"), view.getOpenedUrls());
        assertEquals("api/print/download.do?taskId=rvtask1&attachId=a2&downloadAttach=true", view.getDownloads().get(0));

        grid.selectRows(new int[0]);
        view.click("batchpreview");
        // Batch preview with no selected rows only notifies once and opens nothing.
        assertEquals(1, view.getNotifications().size());
        grid.selectRows(0, 1);
        view.click("batchpreview");
        // Two selected rows open two more URLs, after the one preview opened earlier.
        assertEquals(3, view.getOpenedUrls().size());

        view.itemClick("batchdownload", null);
        String zipUrl = view.getDownloads().get(1);
        // The zip is named after the first selected file's base name.
        assertTrue(zipUrl.contains("first.zip"), zipUrl);
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(zipUrl))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.add(e.getName() + "=" + new String(zip.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // Entries are sorted so the assertion does not depend on the order in which they were
        // written.
        entries.sort(null);
        assertEquals(List.of("bos_print_resultview/first.pdf=one", "bos_print_resultview/second.pdf=two"), entries);
    }
}
