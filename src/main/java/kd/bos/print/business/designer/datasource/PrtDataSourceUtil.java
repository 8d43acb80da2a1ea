/*
 * Assembles the data source trees for print templates as lists of maps wrapped in DataSourceInfo.
 * An entity id is turned into an entity number and then a MainEntityType. The main build puts the
 * system source first and the entity's form source second, while the reference build yields only
 * the form source retagged as a reference. In both, an attachment panel tree and then a workflow
 * tree are inserted at the head of the form source's Items, so a workflow node ends up ahead of
 * the attachment node.
 */
package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataReader;
import kd.bos.metadata.entity.DesignEntityMeta;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.facade.IPrtDataSourceFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.designer.datasource.simple.BillDsBuilder;
import kd.bos.print.business.designer.datasource.simple.QueryDsBuilder;
import kd.bos.print.business.designer.datasource.simple.ReportDsBuilder;

/**
 * 打印设计器数据源公共类
 */
public class PrtDataSourceUtil {


	protected static final String PROJECT_NAME = "bos-print-business";

	private static final Log log = LogFactory.getLog(PrtDataSourceUtil.class);


	/**
	 * 构建数据源信息
	 * 
	 * @param entityId 模版绑定实体ID
	 */
	public static DataSourceInfo buildDataSource(String entityId) {
		// A blank number means the id matches no metadata, reported as a business error before any
		// building starts.
		String numberById = MetadataDao.getNumberById(entityId);
		if (StringUtils.isBlank(numberById)) {
			throw new KDBizException(ResManager.loadKDString("当前模版绑定的数据源不存在。", "PrtDataSourceUtil_0",
					PROJECT_NAME));
		}
		MainEntityType mainEntityType = getMainEntityType(numberById);
		boolean existWorkflow = false;
		// Workflow is looked up only for bill and basedata entities; for other types the flag
		// stays false.
		if (mainEntityType instanceof BillEntityType || mainEntityType instanceof BasedataEntityType) {
			String formId = mainEntityType.getName();
			existWorkflow = WorkflowDsBuilder.existWorkflow(formId);
		}
		return buildDataSource(mainEntityType, entityId, existWorkflow);
	}

	/**
	 * Same as the one-argument form, but the caller decides whether workflow nodes are built, with
	 * no existence check; only bill and basedata entities still get them.
	 */
	public static DataSourceInfo buildDataSource(String entityId, boolean withWorkflow) {
		String numberById = MetadataDao.getNumberById(entityId);
		if (StringUtils.isBlank(numberById)) {
			throw new KDBizException(ResManager.loadKDString("当前模版绑定的数据源不存在。", "PrtDataSourceUtil_0",
					PROJECT_NAME));
		}
		MainEntityType mainEntityType = getMainEntityType(numberById);
		return buildDataSource(mainEntityType, entityId, withWorkflow);
	}

	private static DataSourceInfo buildDataSource(MainEntityType mainEntityType, String entityId, boolean withWorkflow) {
		List<Map<String, Object>> dataSources = new ArrayList<>();
		BaseDsBuilder sysBuilder = new SystemDsBuilder();
		// The system source is added first, so the form source, if any, sits at index 1, which the
		// getItems call below relies on.
		dataSources.add(sysBuilder.build());

		if (mainEntityType instanceof BillEntityType) {
			Map<String, Object> formDs = buildFormDataSource(mainEntityType);
			if (formDs != null) {
				dataSources.add(formDs);
			}
		} else {
			// Non-bill entities get a form source only when their design metadata has model type
			// ReportFormModel; otherwise the list holds just the system source.
			EntityMetadata entityMetadata = (EntityMetadata) new MetadataReader(false).readMeta(
					MetadataDao.getIdByNumber(mainEntityType.getName(), MetaCategory.Entity),
					OrmUtils.getDataEntityType(DesignEntityMeta.class), true);
			if (entityMetadata != null && "ReportFormModel".equals(entityMetadata.getModelType())) {
				Map<String, Object> formDs = buildFormDataSource(mainEntityType);
				if (formDs != null) {
					dataSources.add(formDs);
				}
			}
		}

		String formId = mainEntityType.getName();
		DataSourceInfo dsInfo = new DataSourceInfo(dataSources);

		// If no form source was added, getItems returns a new empty list, so attachment and
		// workflow nodes added to it do not reach the result.
		List mainItems = getItems(dataSources, 1);
		// 附件面板
		buildAttachmentPanelNode(entityId, mainItems, formId);
		// 工作流
		if (mainEntityType instanceof BillEntityType || mainEntityType instanceof BasedataEntityType) {
			dsInfo.setContainWf(withWorkflow);
			if (withWorkflow) {
				BaseDsBuilder builder = new WorkflowDsBuilder();
				Map<String, Object> workflowTree = builder.setEntityId(entityId).setEntityNum(formId).build();
				if (workflowTree != null) {
					List items = (List)workflowTree.get("Items");
					// An empty workflow tree is skipped; inserting at 0 after the attachment panel
					// puts workflow first.
					if (!items.isEmpty()) {
						mainItems.add(0, workflowTree);
					}
				}
			}
		}
		dsInfo.setDataSource(dataSources);
		return dsInfo;
	}

	/**
	 * Returns the live Items list of the source at index, so callers' additions change that map;
	 * any missing level yields a fresh list instead. Example: with only the system source, index 1
	 * is out of range and a detached empty list comes back.
	 */
	private static List getItems(List<Map<String, Object>> dataSources, int index){
		if (CollectionUtils.isEmpty(dataSources) || index >= dataSources.size()){
			return new ArrayList(0);
		}
		Map<String, Object> map = dataSources.get(index);
		if (CollectionUtils.isEmpty(map)){
			return new ArrayList(0);
		}
		List mainItems = (List)map.get("Items");
		if (mainItems == null){
			return new ArrayList(0);
		}
		return mainItems;
	}

	private static void buildAttachmentPanelNode(String entityId, List mainItems, String formId) {
		try {
			BaseDsBuilder attachBuilder = new AttachDsBuilder();
			Map<String, Object> attachTree = attachBuilder.setEntityId(entityId).setEntityNum(formId).build();
			if (attachTree != null) {
				List items = (List)attachTree.get("Items");
				if (items != null && !items.isEmpty()) {
					mainItems.add(0, attachTree);
				}
			}
		} catch (Exception e) {// 异常处理，防止附件面板节点生成失败，导致其他数据获取失败
			log.error(e);
		}
	}

	/**
	 * 加载关联数据源
	 */
	public static List loadRefDs(String entityId) {
		// A configuration switch picks between this class's builder and PrintDataSourceUtil.
		if (ConfigConstUtil.isUseSimpleDs()) {
			return buildRefDataSource(entityId).getDataSource();
		} else {
			return PrintDataSourceUtil.buildRefDataSource(entityId);
		}
	}

	/**
	 * 构建关联数据源信息
	 * 
	 * @param entityId 引入模版绑定实体ID
	 */
	public static DataSourceInfo buildRefDataSource(String entityId) {
		// At most one data source is produced; an unknown entity id throws with error code 3
		// instead of a localized message.
		List<Map<String, Object>> dataSources = new ArrayList<>(1);

		String numberById = MetadataDao.getNumberById(entityId);
		if (StringUtils.isBlank(numberById)) {
			throw new KDBizException(new ErrorCode("3", "datasource is not found." ));
		}

		MainEntityType mainEntityType = getMainEntityType(numberById);
		String formId = mainEntityType.getName();
		Map<String, Object> ds = buildFormDataSource(mainEntityType);
		if (ds != null) {
			// The form builder's Icon, DsType, IsDataGridDs and Tag are overwritten so the same
			// form source is marked as a reference source.
			DsType dsType = DsType.Ref;
			ds.put("Icon", dsType.getIcon());
			ds.put("DsType", dsType.getCode());
			ds.put("IsDataGridDs", Boolean.TRUE);

			Map<String, Object> tag = new HashMap<String, Object>();
			tag.put("Name", ResManager.loadKDString("关联",
					"PrintDataSourceUtil_1", PROJECT_NAME));
			tag.put("Color", "#16B0F1");
			ds.put("Tag", tag);
			dataSources.add(ds);
			List mainItems = getItems(dataSources, 0);
			buildAttachmentPanelNode(entityId, mainItems, formId);

			// Unlike the main build there is no caller flag: workflow is added whenever the entity
			// is a bill or basedata type and has a workflow.
			if ((mainEntityType instanceof BillEntityType
					|| mainEntityType instanceof BasedataEntityType)
					&& WorkflowDsBuilder.existWorkflow(formId)) {
				BaseDsBuilder builder = new WorkflowDsBuilder();
				Map<String, Object> workflowTree = builder.setEntityId(entityId)
						.setEntityNum(formId).build();

				if (workflowTree != null) {
					List workflowItems = (List)workflowTree.get("Items");
					List itemList;
					// The first workflow item is marked as not a data grid source before the whole
					// tree goes to the head of the form source's Items.
					if (!workflowItems.isEmpty() && (itemList = (List)ds.get("Items")) != null) {
						((Map<String, Object>)workflowItems.get(0)).put("IsDataGridDs", Boolean.FALSE);
						itemList.add(0, workflowTree);
					}
				}
			}
		}
		// With no form source the result carries an empty list.
		DataSourceInfo dsInfo = new DataSourceInfo();
		dsInfo.setDataSource(dataSources);
		return dsInfo;
	}

	/**
	 * Chooses the builder by entity type, checking query before bill; every other type, basedata
	 * included, goes to ReportDsBuilder, which also gets the entity number.
	 */
	private static Map<String, Object> buildFormDataSource(MainEntityType mainEntityType) {
		List<IPrtDataSourceFacade> prtDataSourceServices = PrtFacadeFactory.getAllPrtDataSourceFacades();
		if (mainEntityType instanceof QueryEntityType) {
			return new QueryDsBuilder().setEntityType(mainEntityType).setPrtDataSourceServices(prtDataSourceServices)
					.build();
		} else if (mainEntityType instanceof BillEntityType) {
			return new BillDsBuilder().setEntityType(mainEntityType).setPrtDataSourceServices(prtDataSourceServices)
					.build();
		} else {
			return new ReportDsBuilder().setEntityType(mainEntityType).setPrtDataSourceServices(prtDataSourceServices)
					.setEntityNum(mainEntityType.getName()).build();
		}
	}

	/**
	 * 获取MainType
	 * 
	 * @param numberById 实体编码
	 */
	private static MainEntityType getMainEntityType(String numberById) {
		// Only the first registered print data source facade is asked; with none, the type comes
		// from the entity metadata cache.
		List<IPrtDataSourceFacade> allPrtDataSourceFacades = PrtFacadeFactory.getAllPrtDataSourceFacades();
		if (allPrtDataSourceFacades == null || allPrtDataSourceFacades.isEmpty()) {
			return EntityMetadataCache.getDataEntityType(numberById);
		}
		IPrtDataSourceFacade prtDataSourceFacade = allPrtDataSourceFacades.get(0);
		return prtDataSourceFacade.getDataEntityType(numberById);
	}
}
