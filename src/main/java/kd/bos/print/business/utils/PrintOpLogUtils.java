package kd.bos.print.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.log.LogServiceHelper;

/**
 * Writes operations on print templates to the operation log of the app "cts".
 */
public class PrintOpLogUtils {

    private static final String APP_NUMBER = "cts";
    private static final String CLIENT_TYPE = "web";
    private static final String MANAGE_FORM = "bos_manageprinttpl";

    private PrintOpLogUtils() {
    }

    /**
     * An operation on one template from a form (the management list when view is null).
     */
    public static void addLog(IFormView view, String number, PrintOpLogMsgEnum msg) {
        addLog(APP_NUMBER, getFormId(view), CLIENT_TYPE, number, msg);
    }

    /**
     * An operation on the rows selected in the management list, named by their templates' numbers.
     */
    public static void addLog(IFormView view, ListSelectedRowCollection rows, PrintOpLogMsgEnum msg) {
        List<String> numbers = new ArrayList<>(rows.size());
        for (ListSelectedRow row : rows) {
            numbers.add(row.getNumber());
        }
        addLog(APP_NUMBER, getFormId(view), CLIENT_TYPE, String.join("，", numbers), msg);
    }

    public static void addLog(String appNumber, String formId, String clientType, String number, PrintOpLogMsgEnum msg) {
        addLog(appNumber, formId, clientType, msg.getOpKey(), msg.getOpName(), msg.getMessage(number));
    }

    public static void addLog(String appNumber, String formId, String clientType, String opKey, String opName,
            String description) {
        LogServiceHelper.addLog(appNumber, formId, clientType, opKey, opName, description);
    }

    private static String getFormId(IFormView view) {
        return view == null ? MANAGE_FORM : view.getFormShowParameter().getFormId();
    }
}
