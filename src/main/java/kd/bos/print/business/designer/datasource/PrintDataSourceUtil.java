package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.print.business.designer.OpResult;

/**
 * Data sources the designer's dialogs change: custom sources and related forms; and the whole list
 * a template opens with.
 */
public class PrintDataSourceUtil {

    private static final Log log = LogFactory.getLog(PrintDataSourceUtil.class);

    private static final String PROJECT_NAME = "bos-print-business";

    private PrintDataSourceUtil() {
    }

    /**
     * The designer's data sources of a template: the system fields and the bound form (none but the
     * system fields when no form is bound), then each related form ({number, entityId, alias}),
     * named by its alias, then the custom sources. A source that fails to load adds its message to
     * opResult and the others still load; opResult tells whether the bound form has a workflow.
     */
    public static List<Map<String, Object>> loadDataSource(String entityId, List<Map> refList, List<Map> customList,
            OpResult opResult) {
        List<Map<String, Object>> dataSources = new ArrayList<>(8);
        try {
            if (StringUtils.isBlank(entityId)) {
                dataSources.add(new SystemDsBuilder().build());
            } else {
                DataSourceInfo dsInfo = PrtDataSourceUtil.buildDataSource(entityId);
                dataSources.addAll(dsInfo.getDataSource());
                opResult.setContainWf(dsInfo.isContainWf());
            }
        } catch (Exception e) {
            log.error(e);
            dataSources.add(new SystemDsBuilder().build());
            opResult.addErrMsg(ResManager.loadKDString("主数据源加载失败：%s", "PrintDataSourceUtil_6", PROJECT_NAME,
                    e.getMessage()));
        }
        String lang = RequestContext.get().getLang().toString();
        for (Map ref : refList) {
            String number = (String) ref.get("number");
            try {
                String refEntityId = (String) ref.get("entityId");
                if (StringUtils.isBlank(refEntityId)) {
                    refEntityId = MetadataDao.getIdByNumber(number, MetaCategory.Entity);
                }
                List<Map<String, Object>> refDs = PrtDataSourceUtil.loadRefDs(refEntityId);
                Map<String, String> alias = (Map<String, String>) ref.get("alias");
                if (!refDs.isEmpty() && alias != null && StringUtils.isNotBlank(alias.get(lang))) {
                    refDs.get(0).put("Name", alias.get(lang));
                }
                dataSources.addAll(refDs);
            } catch (Exception e) {
                log.error(e);
                opResult.addErrMsg(ResManager.loadKDString("关联数据源%1$s加载失败：%2$s", "PrintDataSourceUtil_7",
                        PROJECT_NAME, number, e.getMessage()));
            }
        }
        if (!customList.isEmpty()) {
            try {
                dataSources.addAll(buildCustomDataSource(customList));
            } catch (Exception e) {
                log.error(e);
                opResult.addErrMsg(ResManager.loadKDString("自定义数据源加载失败：%s", "PrintDataSourceUtil_8",
                        PROJECT_NAME, e.getMessage()));
            }
        }
        return dataSources;
    }

    /**
     * One custom data source per row of the custom data source dialog.
     */
    public static List buildCustomDataSource(List<Map> rows) {
        List<Map<String, Object>> dataSources = new ArrayList<>(rows.size());
        for (Map row : rows) {
            dataSources.add(new CustomDsBuilder().build(row));
        }
        return dataSources;
    }

    /**
     * The related form's data source, built as PrtDataSourceUtil builds it: a list holding the one
     * source, or empty when the form gives none.
     */
    public static List buildRefDataSource(String entityId) {
        return PrtDataSourceUtil.buildRefDataSource(entityId).getDataSource();
    }
}
