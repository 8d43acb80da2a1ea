package kd.bos.print.business.control;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.print.business.control.model.FormatModel;

/**
 * Runs the function a model element names with DataType="Function"; its result becomes the
 * element's value in the designer model.
 */
public class DesignModelFunction {

    private DesignModelFunction() {
    }

    /**
     * The method is named bare ("getDateFormats") or with its class ("FormatModel.getDateFormats").
     */
    public static Object executeMethod(String method) {
        String name = method == null ? "" : method.substring(method.lastIndexOf('.') + 1);
        switch (name) {
            case "getDateFormats":
                return FormatModel.getDateFormats();
            case "getTimeFormats":
                return FormatModel.getTimeFormats();
            default:
                throw new KDBizException(ResManager.loadKDString("模型函数%s不存在。", "DesignModelFunction_0",
                        "bos-print-business", method));
        }
    }
}
