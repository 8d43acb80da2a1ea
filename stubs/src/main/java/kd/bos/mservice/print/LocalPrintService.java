// Stand-in for the platform: the print engine. It renders nothing; it records each print task with one output file in the file store.
package kd.bos.mservice.print;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;

/**
 * 打印引擎替身。doPrint 为任务生成一个输出文件（内容是各打印任务的表单、记录、模板和输出设置的文本），
 * 存入附件文件服务，记录打印任务结果（附件来源：业务操作为 "B"，否则为 "U"）并返回任务 id；
 * doPreview 同样打印并返回文件的 URL；formulaResolution 拒绝括号或引号不配对的公式。
 */
public class LocalPrintService implements BosPrintService {

    /** 附件存于附件文件服务。 */
    private static final String DISK_TYPE = "1";

    @Override
    public String doPrint(String taskId, PrintWork work) {
        if (taskId == null || taskId.isEmpty()) {
            taskId = DB.genStringId("t_svc_prttask");
        }
        List<PrintTask> tasks = work.getTaskList();
        if (tasks == null || tasks.isEmpty()) {
            throw new KDBizException("没有打印任务。");
        }
        StringBuilder content = new StringBuilder();
        for (PrintTask task : tasks) {
            content.append("form=").append(task.getFormId())
                    .append(" template=").append(task.getMetadata() == null ? null : task.getMetadata().getKey())
                    .append(" type=").append(task.getPrintType())
                    .append(" records=").append(task.getPkIds()).append('\n');
        }
        content.append("lang=").append(work.getPrintLang())
                .append(" horEconomize=").append(work.isHorEconomizePaper())
                .append(" verEconomize=").append(work.isVerEconomizePaper())
                .append(" economizeByBill=").append(work.isEconomizeByBill())
                .append(" pageNumType=").append(work.getPageNumType())
                .append(" printer=").append(work.getPrinterId()).append('\n');
        // In this stub the output file gets the export type's extension (pdf when none is set),
        // yet its bytes are only the UTF-8 text lines built above, one per print task plus one for
        // the work settings; the platform's print engine renders the template with the records
        // into the output file instead.
        String ext = work.getExpType() == null ? "pdf" : work.getExpType();
        String attachId = DB.genStringId("t_svc_prttask_attach");
        String fileName = tasks.get(0).getFormId() + "." + ext;
        String path = FileServiceFactory.getAttachmentFileService().upload("print/" + taskId + "/" + attachId + "." + ext,
                content.toString().getBytes(StandardCharsets.UTF_8));
        PrtTaskResult result = new PrtTaskResult(taskId, DISK_TYPE);
        result.getAttach().add(new PrtTaskResult.Attach(attachId, fileName, path, work.isBizOp() ? "B" : "U"));
        PrtTaskResultServiceHelper.saveResult(result);
        return taskId;
    }

    /** 打印并返回输出文件在文件库中的 URL。 */
    public String doPreview(PrintWork work) {
        String taskId = doPrint(null, work);
        return PrtTaskResultServiceHelper.getPrtResult(taskId).getAttach().get(0).getFilePath();
    }

    public void formulaResolution(List<Object> formulaData, String mode) {
        formulaResolution(formulaData, mode, null);
    }

    /** 逐个检查公式（Map 项检查其各个文本值），括号或引号不配对时抛出异常。 */
    public void formulaResolution(List<Object> formulaData, String mode, String tplVersion) {
        for (Object formula : formulaData) {
            if (formula instanceof java.util.Map) {
                for (Object value : ((java.util.Map<?, ?>) formula).values()) {
                    if (value instanceof String) {
                        check((String) value);
                    }
                }
            } else if (formula != null) {
                check(formula.toString());
            }
        }
    }

    private static void check(String formula) {
        Deque<Character> open = new ArrayDeque<>();
        Character quote = null;
        for (char c : formula.toCharArray()) {
            if (quote != null) {
                if (c == quote) {
                    quote = null;
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '(' || c == '[' || c == '{') {
                open.push(c);
            } else if (c == ')' || c == ']' || c == '}') {
                char expected = c == ')' ? '(' : c == ']' ? '[' : '{';
                if (open.isEmpty() || open.pop() != expected) {
                    throw new KDBizException("公式格式错误：" + formula);
                }
            }
        }
        if (quote != null || !open.isEmpty()) {
            throw new KDBizException("公式格式错误：" + formula);
        }
    }
}
