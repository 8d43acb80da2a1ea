package kd.bos.print.business.designer.tplcopy.builder;

import java.util.Map;

/**
 * 打印模板元数据生成器：生成复制出的模板的设计数据
 */
public interface ITplCopyBuilder {

    /**
     * The design data of the copy: entityId, formId, id (the source template), paper, pages,
     * plugins, bizType, refDs and customDs.
     */
    Map build();
}
