/*
 * Stores and fetches print resource files, dispatches print and preview jobs, checks print
 * formulas, deploys template XML files and writes print counters back onto bills. Resource rows
 * are written and read with raw SQL on the basedata route, while template clean-up and existence
 * checks go through the ORM helpers. doPrint and preview first build the print request, using user
 * print settings or paper settings, and then pick a target app in the same order: the svc-print
 * app if it is deployed, otherwise the form's app, otherwise bos. Both then reduce failures to a
 * KDBizException in the same way. updatePrintCountField and updatePrintInfo load the chosen bills
 * from cache, change their print fields in memory, and save every loaded bill in one call.
 */
package kd.bos.print.business.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataWriter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.PrintTimeProp;
import kd.bos.entity.property.PrintUserProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.service.DispatchServiceHelper;
import kd.bos.mservice.form.FormService;
import kd.bos.mservice.print.BosPrintBusinessService;
import kd.bos.mservice.print.BosPrintService;
import kd.bos.mservice.print.param.PrintDeployFile;
import kd.bos.mservice.print.param.PrintInfoParam;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.PrintParam;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Paper;
import kd.bos.print.api.utils.ConfigConstUtil;
import kd.bos.print.business.control.PrintControlUtils;
import kd.bos.print.business.designer.TplType;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.IPrintBaseXml;
import kd.bos.print.business.metedata.bean.LibraryMetaLangXml;
import kd.bos.print.business.metedata.bean.LibraryMetaXml;
import kd.bos.print.business.metedata.bean.PrintMetaLangXml;
import kd.bos.print.business.metedata.bean.PrintTplMetaXml;
import kd.bos.print.business.metedata.bean.ResPowerScope;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.metedata.service.migrate.AbstractImpExp;
import kd.bos.print.business.metedata.service.migrate.LibraryTplImpExp;
import kd.bos.print.business.metedata.service.migrate.PrintTplImpExp;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.svc.acl.AclAdapter;
import kd.bos.svc.util.print.PrtTaskResult;
import kd.bos.svc.util.print.PrtTaskResultServiceHelper;
import kd.bos.url.UrlService;

import org.w3c.dom.Document;

/**
 * 打印基础服务实现
 */
public class BosPrintBusinessServiceImpl implements BosPrintBusinessService<PrintWork>
{
	
	/**
	 * Physical table for print resources, used by every raw SQL statement here; PRINT_RESOURCE
	 * below is the ORM entity name for the same data, used by the QFilter-based delete and query.
	 */
	private static final String PRINT_RESOURCE_TABLENAME = "t_svc_printresource";
	private static final String PRINT_RESOURCE = "bos_print_resource";
	private static final String PROJECT_NAME = "bos-print-business";
	private static final String BAS_MANAGEPRINTTPL = "bas_manageprinttpl";
	private static final String SVC_PRINT = "svc-print";
	/**
	 * SVC_PRINT is the app id checked with hasDeployedAppId; when that app is deployed, print and
	 * preview calls go to it before any form-specific app is considered.
	 */
	private static final Log log = LogFactory.getLog(BosPrintBusinessServiceImpl.class);
	private static final String IDX_OUTOFRANGE_WARNING_CODE = "SYS.cts.WARNING_001";
	
	/**
	 * Both overloads return the control model from PrintControlUtils, either the default one or
	 * the one for the given bizType.
	 */
	public String getDomainModel() {
		return PrintControlUtils.getControlModel();
	}
	
	public String getDomainModel(String bizType) {
		return PrintControlUtils.getControlModel(bizType);
	}
	
	/**
	 * Always checks that the template exists; call the two-argument form with false to skip that
	 * check, which also makes the file go to the url column.
	 */
	public long saveFile(Map<String, Object> param)
	{
		return saveFile(param, true);
	}

	/**
	 * 打印资源保存方法。
	 * @param param 相关参数
	 * @param needTplExist 是否进行模板存在校验
	 * @return 返回打印资源的主键。
	 */
	public long saveFile(Map<String, Object> param, boolean needTplExist)
	{
		// The map must hold printtplid, fileName and url; rcId and powerScope are optional. A
		// blank printtplid is rejected before any query runs.
		String printtplid = (String) param.get("printtplid");
		
		//printtplid为空进行报错
		if (StringUtils.isBlank(printtplid))
		{
			throw new KDBizException(ResManager.loadKDString("模板id不能为空。", "BosPrintBusinessServiceImpl_0",
					PROJECT_NAME, new Object[0]));
		}
		
		//校验模板是否存在，存在继续操作，不存在报错
		if (needTplExist){
			// A template id counts as existing if it is found in either bos_print_meta or the
			// bos_printtpl_lbr template library.
			boolean tplExist = QueryServiceHelper.exists("bos_print_meta", printtplid);
			if (!tplExist){
				tplExist = QueryServiceHelper.exists("bos_printtpl_lbr", printtplid);
			}
			
			if (!tplExist)
			{
				throw new KDBizException(ResManager.loadKDString("模板不存在，请检查。", "BosPrintBusinessServiceImpl_3",
						PROJECT_NAME, new Object[0]));
			}
		}
		
		
		String fileName = (String) param.get("fileName");
		String url = (String) param.get("url");
		// The suffix is everything after the last dot, e.g. "logo.png" gives "png". A name with no
		// dot gives lastIndexOf -1, so the substring starts at 0 and the whole name becomes the
		// suffix.
		String fileSuffix = fileName.substring(fileName.lastIndexOf('.') + 1);
		
		// Default scope when the caller gives none; a supplied value must map through
		// ResPowerScope.getValue or the save is rejected.
		ResPowerScope powerScope = ResPowerScope.POWER_INNER;
		
		Object paramPowerScope = param.get("powerScope");
		
		if (paramPowerScope != null)
		{
			ResPowerScope scope = ResPowerScope.getValue((String) paramPowerScope);
			if (scope == null)
			{
				throw new KDBizException(ResManager.loadKDString("权限范围powerScope，不符合规范。",
						"BosPrintBusinessServiceImpl_7", PROJECT_NAME, new Object[0]));
			}
			else
			{
				powerScope = scope;
			}
		}
		
		String type = "0";
		
		int fileSize = -1;
		
		// The file is always read from the image file service by url, even when only the url will
		// be stored, because its size is taken from the bytes read.
		InputStream inputStream = FileServiceFactory.getImageFileService().getInputStream(url);
		
		// A caller-supplied rcId lets the caller fix the resource key in advance; otherwise a new
		// id is generated for the resource table.
		Long rcId = (Long) param.get("rcId");
		if (rcId == null)
		{
			rcId = DB.genLongId(PRINT_RESOURCE_TABLENAME);
		}
		long creator = RequestContext.get().getCurrUserId();
		boolean isSysTpl = isSysTpl(printtplid);
		
		// The two %s slots are filled with the table name and the tenth column, which is either
		// fdata or furl, so both variants share the same ten bind parameters.
		String insertSql = "insert into %s(fid,filename,filetype,ftype,filesize,fprinttplid,fpowerscope,fcreatorid,fcreatetime,%s) values(?,?,?,?,?,?,?,?,?,?)";
		SqlParameter[] sqlParams = new SqlParameter[10];
		sqlParams[0] = new SqlParameter("fid", Types.BIGINT, rcId);
		sqlParams[1] = new SqlParameter("filename", Types.NVARCHAR, fileName);
		sqlParams[2] = new SqlParameter("filetype", Types.VARCHAR, fileSuffix);
		sqlParams[3] = new SqlParameter("ftype", Types.VARCHAR, type);
		sqlParams[5] = new SqlParameter("fprinttplid", Types.VARCHAR, printtplid);
		sqlParams[6] = new SqlParameter("fpowerscope", Types.VARCHAR, powerScope.getCode());
		sqlParams[7] = new SqlParameter("fcreatorid", Types.BIGINT, creator);
		sqlParams[8] = new SqlParameter("fcreatetime", Types.DATE, new Date());

		try
		{
			// The size is the count of bytes read, as available() may count fewer.
			byte[] bytes = readFile(inputStream);
			fileSize = bytes.length;
			sqlParams[4] = new SqlParameter("filesize", Types.INTEGER, fileSize);
			// Only library (system) templates store the file bytes in fdata, and only when the
			// existence check was requested; every other case stores just the url. Example: a
			// bos_printtpl_lbr id with needTplExist=true saves the bytes, while the same id with
			// false saves the url.
			if (isSysTpl && needTplExist)
			{
				insertSql = String.format(insertSql, PRINT_RESOURCE_TABLENAME, "fdata");
				sqlParams[9] = new SqlParameter("fdata", Types.BLOB, bytes);
			}
			else
			{
				insertSql = String.format(insertSql, PRINT_RESOURCE_TABLENAME, "furl");
				sqlParams[9] = new SqlParameter("furl", Types.VARCHAR, url);
			}

			DB.execute(DBRoute.basedata, insertSql, sqlParams);
		}
		catch (Exception e)//异常捕获
		{
			// Any failure while reading or inserting, including a database error, is turned into a
			// KDBizException with code print-exception and the original message.
			ErrorCode errorCode = new ErrorCode("print-exception", e.getMessage());//定义一个错误码对象，错误码标号为对应问题，错误码描述为错误信息
			throw new KDBizException(e, errorCode, null);
		}
		finally
		{
			// The stream is closed here whether the insert worked or not; a close failure is only
			// logged so that it does not hide the result.
			if (inputStream != null){//关闭输入流
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					log.error(e);
				}
			}
		}

		return rcId;
	}

	/**
	 * 读取输入流到字节数组。
	 * @param inputStream 输入流。
	 * @return 字节组数
	 * @throws IOException
	 */
	private byte[] readFile(InputStream inputStream) throws IOException
	{
		// Copies the stream in 4096-byte chunks until read returns -1, so a stream of any length
		// is read fully. The caller's stream is left open and must be closed by the caller.
		try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
		    byte[] buffer = new byte[4096];
		    int n = 0;
		    while (-1 != (n = inputStream.read(buffer))) {
		        output.write(buffer, 0, n);
		    }
		    return output.toByteArray();
		}
	}

	/**
	 * 判断模板是否为系统模板
	 */
	private boolean isSysTpl(String tplId) {
		// A template counts as a system template when its id exists in the bos_printtpl_lbr
		// library entity.
		return QueryServiceHelper.exists("bos_printtpl_lbr", tplId);
	}

	/**
	 * Replaces the resources of a template: first it deletes all rows bound to tplId, then it
	 * inserts each given resource whose rcId is not still found in the resource entity.
	 */
	public void saveTplResources(String tplId, List<TplResource> resources) {
		if (StringUtils.isBlank(tplId))
		{
			throw new KDBizException(ResManager.loadKDString("模板id不能为空。", "BosPrintBusinessServiceImpl_0",
					PROJECT_NAME, new Object[0]));
		}
		String insertSql = "insert into %s(fid,filename,filetype,ftype,filesize,fprinttplid,fpowerscope,fcreatorid,fcreatetime,furl,fdata) values(?,?,?,?,?,?,?,?,?,?,?)";
		// Only the table name is formatted in, so every row binds all eleven columns, both furl
		// and fdata.
		insertSql = String.format(insertSql, PRINT_RESOURCE_TABLENAME);
		List<Object[]> saveList = new ArrayList<>(10);
		long currUserId = RequestContext.get().getCurrUserId();
		
		//删除模板下的资源，再插入尚不存在的资源
		BusinessDataWriter.delete(PRINT_RESOURCE, new QFilter[]{new QFilter("printtplid", "=", tplId)});
		// The existence check runs after the delete, so a resource that was bound to this template
		// is gone by now and is inserted again. Only ids still held by other rows are skipped.
		List<Long> ids = new ArrayList<>(10);
		for(TplResource resource : resources) {
			ids.add(resource.getRcId());
		}
		List<Long> existIds = new ArrayList<>(10);
		if (!ids.isEmpty()) {
			DynamicObjectCollection data = QueryServiceHelper.query(PRINT_RESOURCE, "id", new QFilter[]{new QFilter("id", "in", ids)});
			if (data != null && !data.isEmpty()) {
				for (DynamicObject object: data) {
					existIds.add(object.getLong("id"));
				}
			}
		}
		// Resources are matched by rcId alone. A duplicate rcId inside the list produces two
		// insert rows for the same fid.
		for (TplResource resource : resources) {
			//如果附件已经保存过，则不进行二次保存
			if (!existIds.contains(resource.getRcId())) {
				SqlParameter[] sqlParams = new SqlParameter[11];
				sqlParams[0] = new SqlParameter("fid", Types.BIGINT, resource.getRcId());
				sqlParams[1] = new SqlParameter("filename", Types.NVARCHAR, resource.getFilename());
				sqlParams[2] = new SqlParameter("filetype", Types.VARCHAR, resource.getFiletype());
				sqlParams[3] = new SqlParameter("ftype", Types.VARCHAR, resource.getType());
				sqlParams[4] = new SqlParameter("filesize", Types.BIGINT, resource.getFilesize());
				sqlParams[5] = new SqlParameter("fprinttplid", Types.VARCHAR, tplId);
				sqlParams[6] = new SqlParameter("fpowerscope", Types.VARCHAR, resource.getPowerscope());
				sqlParams[7] = new SqlParameter("fcreatorid", Types.BIGINT, currUserId);
				sqlParams[8] = new SqlParameter("fcreatetime", Types.DATE, new Date());
				sqlParams[9] = new SqlParameter("furl", Types.VARCHAR, resource.getUrl());
				sqlParams[10] = new SqlParameter("fdata", Types.BLOB, resource.getData());
				saveList.add(sqlParams);
			}
		}
		// The batch insert runs inside a required transaction; an empty list skips the database
		// call entirely.
		try (TXHandle tx = TX.required()){
			if (!saveList.isEmpty()) {
				DB.executeBatch(DBRoute.basedata, insertSql, saveList);
			}
		}

	}
	
	public Map<String, Object> getFileInfo(long rcId)
	{
		final String sql0 = "select filename,filetype,ftype,filesize,furl,fprinttplid,fpowerscope,fcreatorid,fcreatetime,fdata from %s where fid=?";
		String sql = String.format(sql0, PRINT_RESOURCE_TABLENAME);
		// Reads the row by fid and maps columns by position into a map. An unknown id yields an
		// empty map, not null; if several rows matched, the last one would overwrite the earlier
		// values.
		return DB.query(DBRoute.basedata, sql, new Object[] { Long.valueOf(rcId) }, rSet -> {
            Map<String,Object> result = new HashMap<>(16);

            while (rSet.next()) {
                result.put("id", Long.valueOf(rcId));
                result.put("fileName", rSet.getString(1));
                result.put("fileType", rSet.getString(2));
                result.put("type", rSet.getString(3));
                result.put("fileSize", Integer.valueOf(rSet.getInt(4)));
                result.put("url", rSet.getString(5));
                result.put("printtplid", rSet.getString(6));
                result.put("powerscope", rSet.getString(7));
                // The creator id is read as a string here, although saveFile writes it as a
                // BIGINT.
                result.put("creatorid", rSet.getString(8));
                result.put("createtime", rSet.getDate(9));
                result.put("data", rSet.getBytes(10));
            } 

            return result;
        });
	}

	/**
	 * Loads several resources in one query by joining the ids into the IN list. Each returned
	 * TplResource includes its file bytes, so saveTplResources can write the list back as it is.
	 */
	public static List<TplResource> getFileListInfo(List<Long> rcIds) {
		final String sql0 = "select filename,filetype,ftype,filesize,furl,fprinttplid,fpowerscope,fcreatorid,fcreatetime,fid,fdata from %s where fid in (%s)";
		// The ids are joined with commas directly into the SQL text, so no bind parameters are
		// passed to the query.
		String sql = String.format(sql0, PRINT_RESOURCE_TABLENAME, StringUtils.join(rcIds.toArray(), ","));
		return DB.query(DBRoute.basedata, sql, null, rSet -> {
            List<TplResource> list = new ArrayList<>(10);

            while (rSet.next()) {
				TplResource resource = new TplResource();
				resource.setFilename(rSet.getString(1));
				resource.setFiletype(rSet.getString(2));
				resource.setType(rSet.getString(3));
				resource.setFilesize(rSet.getInt(4));
				resource.setUrl(rSet.getString(5));
				resource.setPrinttplid(rSet.getString(6));
				resource.setPowerscope(rSet.getString(7));
				resource.setCreatorid(rSet.getLong(8));
				resource.setCreatetime(rSet.getDate(9));
				resource.setRcId(rSet.getLong(10));
				resource.setData(rSet.getBytes(11));
				list.add(resource);
            }

            return list;
        });
	}
	/**
	 * 删除打印资源
	 * @param rcId
	 * @return 返回删除的资源数据,资源不存在时返回空
	 */
	public Map<String, Object> deleteFile(long rcId)
	{
		// Reads the row first so the deleted data can be returned; for an unknown id the empty map
		// from getFileInfo is returned and no delete runs.
		Map<String,Object> result = getFileInfo(rcId);
		if (result == null || result.isEmpty())
		{
			return result;
		}
		
		String sql = "delete from %s where fid=?";
		sql = String.format(sql, PRINT_RESOURCE_TABLENAME);
		SqlParameter[] sqlParams = new SqlParameter[1];
		sqlParams[0] = new SqlParameter("fid", Types.BIGINT, rcId);
		
		DB.execute(DBRoute.basedata, sql, sqlParams);
		
		return result;
	}
	
	/**
	 * 获取打印或预览下载的pdf文件的路径
	 */
	@Deprecated
	public String createPdfUrl(List<Object> taskList, String lang){
		// Casts each element to PrintTask and keeps null elements. The first task must be non-null
		// and supplies the page id for the whole work.
		List<PrintTask> tasks = taskList.stream().map(obj -> obj == null ? null : (PrintTask)obj).collect(Collectors.toList());
		PrintWork printWork = new PrintWork();
		printWork.setExpType("pdf");
		// The list must not be empty, because the page id comes from element 0.
		printWork.setPageId(tasks.get(0).getPageId());
		printWork.setTaskList(tasks);
		String taskId = doPrint(null, printWork);
		PrtTaskResult taskResult = PrtTaskResultServiceHelper.getPrtResult(taskId);
		List<PrtTaskResult.Attach> attachList = taskResult.getAttach();
		if (attachList != null && !attachList.isEmpty()){
			PrtTaskResult.Attach attach = null;
			// Only the first attachment whose source is "B", compared without case, is used. The
			// method returns null when there is no such attachment or the result has no
			// attachments.
			for (PrtTaskResult.Attach att : attachList){
				if ("B".equalsIgnoreCase(att.getSource())) {
					attach = att;
					break;
				}
			}
			if (attach == null)
				return null;
			
			// Builds the download address from the domain context url with the task id and the
			// attachment id filled into the query string.
			String downloadUrl = UrlService.getDomainContextUrl() + "/api/print/download.do?taskId=%s&attachId=%s";
            downloadUrl = String.format(downloadUrl, taskId, attach.getAttachId());
            return downloadUrl;
			
		}
		return null;
	}
	
	/**
	 * Prepares the work from the user's print settings and hands it to a BosPrintService; returns
	 * the task id that service produces.
	 */
	@Override
	public String doPrint(String taskId, PrintWork work)
	{
		List<PrintTask> tasks = work.getTaskList();
		String formId = null;
		// The loop keeps the first non-null form id in task order. Later tasks cannot replace it,
		// and a task list where every formId is null leaves formId null.
		for (PrintTask task : tasks) {
			if (formId == null) {
				formId = task.getFormId();
			}
		}

		// 打印的最终结果，是否开启省纸设置
		work.setHorEconomizePaper(false);
		// Both economize flags are reset before the settings are read, so they end up true only if
		// the user's saved setting says so.
		work.setVerEconomizePaper(false);

		//业务域支持存在单据体单据类型
		String billFormId = formId;
		// For a PrintParam with a bill form id, that id is turned into its entity type id through
		// the form config. If the lookup throws, the error is logged and the raw bill form id is
		// kept.
		if (work instanceof PrintParam && StringUtils.isNotBlank(((PrintParam) work).getBillFormId())) {
			billFormId = ((PrintParam) work).getBillFormId();
			try {
				FormConfig formConfig = FormMetadataCache.getFormConfig(billFormId);
				billFormId = formConfig.getEntityTypeId();
			} catch (Exception e) {
				log.error(e);
			}
		}

		// Settings are stored per user under "<entity>_printsetting". Example: entity sal_bill
		// gives the key "sal_bill_printsetting". A blank id or blank setting leaves the work
		// unchanged.
		if (StringUtils.isNotBlank(billFormId)) {
			String key = billFormId + "_printsetting";
			String settingData = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(), key);
			// Each flag is copied only when its JSON value is a real Boolean, so a string like
			// "true" is ignored. pageNumType and fileCreateType are copied when not blank.
			if (StringUtils.isNotBlank(settingData)) {
				Map<String, Object> jsonData = SerializationUtils.fromJsonString(settingData, Map.class);
				// 水平省纸
				if (jsonData != null && jsonData.get("hSavePage") instanceof Boolean) {
					work.setHorEconomizePaper(Boolean.parseBoolean(jsonData.get("hSavePage").toString()));
				}

				// 垂直省纸
				if (jsonData != null && jsonData.get("vSavePage") instanceof Boolean) {
					work.setVerEconomizePaper(Boolean.parseBoolean(jsonData.get("vSavePage").toString()));
				}

				if (jsonData != null && jsonData.get("economizeByBill") instanceof Boolean) {
					work.setEconomizeByBill(Boolean.parseBoolean(jsonData.get("economizeByBill").toString()));
				}

				//分页设置
				if (jsonData != null && StringUtils.isNotBlank(jsonData.get("pageNumType"))) {
					work.setPageNumType(jsonData.get("pageNumType").toString());
				}

				//远程上传设置
				if (jsonData != null && jsonData.get("pageSeparation") instanceof Boolean) {
					work.setPageSeparation(Boolean.parseBoolean(jsonData.get("pageSeparation").toString()));
				}//远程上传创建方式设置
				if (jsonData != null && StringUtils.isNotBlank(jsonData.get("fileCreateType"))) {
					work.setFileCreateType(jsonData.get("fileCreateType").toString());
				}

				//未设置打印机id时使用用户设置中的打印机id
				if (StringUtils.isBlank(work.getPrinterId()) && jsonData != null && jsonData.get("printerid") != null) {
					// The saved printer id is only a fallback; a printer id already set on the
					// work always wins.
					work.setPrinterId(jsonData.get("printerid").toString());
				}
			}
		}

		try
		{
			// Marks the work as a business operation before it is sent to any print service.
			work.setBizOp(true);
			String appId = SVC_PRINT;
			// First choice of target: when the svc-print app is deployed, every work goes there,
			// whatever its form.
			boolean hasDeployAppPrint = AclAdapter.getAclServiceLookup().hasDeployedAppId(appId);
			if (hasDeployAppPrint){
				taskId = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "BosPrintService", "doPrint", new Object[] { taskId, work });
				return taskId;
			}
			// Second choice: a PrintParam that was not routed to svc-print is printed by the local
			// BosPrintService.
			if (work instanceof PrintParam){
				// PrintParam 直接调用本地打印服务
				taskId = ServiceFactory.getService(BosPrintService.class).doPrint(taskId, work);
				return taskId;
			}
			// Last choice: the app from getAppId, falling back to bos when no app can be found.
			appId = getAppId(work, formId);
			if (StringUtils.isBlank(appId)){
				appId = "bos"; //无法获取appId时使用bos。
			}
			taskId = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "BosPrintService", "doPrint", new Object[] { taskId, work });
		}
		catch (Exception e)
		{
			// Errors are always logged. They are rethrown unchanged when stack traces are shown or
			// when they are already a KDBizException.
			log.error(e);
			if (ConfigConstUtil.isShowStackTrace()){
				throw e;
			} else if (e instanceof KDBizException){
				throw e;
			} else {
				Throwable cause = e;
				// Walks the cause chain and rethrows the first KDBizException it finds, so a
				// business message from a remote call reaches the user; otherwise a generic print
				// error is thrown.
				while (cause != null && cause.getCause() != null){
					cause = cause.getCause();
					if (cause instanceof KDBizException){
						throw (KDBizException)cause;
					}
				}
				throw new KDBizException(ResManager.loadKDString("打印异常，请联系管理员查看日志。", "BosPrintBusinessServiceImpl_6", PROJECT_NAME, new Object[0]));
			}
		}
		return taskId;
	}
	
	/**
	 * The app id comes from the first source that is set: the work's app number, then the open
	 * view found by page id, then the form's app. When a page id is given but no view matches, the
	 * form id is not consulted and null is returned.
	 */
	private String getAppId(PrintWork work, String formId){
		if (StringUtils.isNotBlank(work.getAppNumber())){
			return work.getAppNumber();
		} else {
			String appId = null;
			String pageId = work.getPageId();
			if (StringUtils.isNotBlank(pageId)) {
				IFormView view = SessionManager.getCurrent().getViewNoPlugin(pageId);
				if (view != null) {
					appId = view.getFormShowParameter().getAppId();
				}
			} else if (StringUtils.isNotBlank(formId)){
				appId = ServiceFactory.getService(FormService.class).getAppId(formId);
			}
			if (StringUtils.isBlank(appId)){
				log.warn("BosPrintServiceImpl.getAppId appid=null");
			}
			return appId;
		}
	}
	
	@Override
    public PrintMetadata getPrintMetadata(String tplId){
		return PrintMetadataUtil.getPrintMetadata(tplId);
	}
	
	/**
	 * Renders a PDF preview of a template and returns the url given by doPreview. Templates of
	 * type PrintTpl bound to a bill or basedata entity are previewed with the newest record; all
	 * others use printType dynamic.
	 */
	public static String preview(PrintMetadata metadata, String curLang){
		String type = metadata.getType();
		// Default primary key 0, kept when the template is not a bill or basedata print template
		// or when the entity has no rows.
		Object pkId = Integer.valueOf("0");
		PrintTask task = new PrintTask();
		String printType = "dynamic";
		if (StringUtils.equals(TplType.PrintTpl.toString(), type)) {
			String formId = metadata.getFormId();
			MainEntityType entityType = EntityMetadataCache.getDataEntityType(formId);
			if (entityType instanceof BillEntityType || entityType instanceof BasedataEntityType) {
				printType= "billForm";
		        // Fetches one id sorted by id descending, which is the highest id, and uses it as
		        // the sample record.
		        DynamicObjectCollection collection = QueryServiceHelper.query(formId, "id", new QFilter[1], "id desc", 1);
		        if (collection.size() > 0) {
		        	pkId = collection.stream().findFirst().get().get("id");
		        }
	        }
		}
		task.setFormId(metadata.getFormId());
		List<Object> pkIdList = new ArrayList<>(1);
		pkIdList.add(pkId);
		task.setPkIds(pkIdList);
		task.setMetadata(metadata);
		task.setPrintType(printType);

		try
		{
			// Target app: svc-print when deployed, otherwise the template form's app. bos is used
			// only when the template has no form id; an empty app lookup is passed on as it is.
			String appId = SVC_PRINT;
			if (!AclAdapter.getAclServiceLookup().hasDeployedAppId(appId)){
				String formId = metadata.getFormId();
				if (StringUtils.isNotBlank(formId)){
					appId = ServiceFactory.getService(FormService.class).getAppId(formId);
				}
				else{
				//无法获取appId时使用bos。
				appId = "bos";
				}
			}
			PrintParam work = new PrintParam();
			work.setPrintLang(curLang);
			work.add(task);
			work.setExpType(PrintWork.EXP_TYPE.EXP_PDF.getCode());
			Paper paper = null;
			// The template paper's horizontal and vertical economize flags go straight onto the
			// work; without a paper both stay at the work's defaults.
			if ( (paper = metadata.getPaper()) != null) {
				work.setHorEconomizePaper(paper.isHorizonEconomize());
				work.setVerEconomizePaper(paper.isVerticalEconomize());
			}
			//标记为biz操作
			work.setBizOp(true);
			// The preview work always exports PDF in curLang. Errors below are reduced to a
			// KDBizException in the same way as in doPrint.
			String url = (String) DispatchServiceHelper.invokeBOSServiceByAppId(appId, "BosPrintService", "doPreview", new Object[] { work });
			return url;
		}
		catch (Exception e)
		{
			log.error(e);
			if (ConfigConstUtil.isShowStackTrace()){
				throw e;
			} else if (e instanceof KDBizException){
				throw e;
			} else {
				Throwable cause = e;
				while (cause != null && cause.getCause() != null){
					cause = cause.getCause();
					if (cause instanceof KDBizException){
						throw (KDBizException)cause;
					}
				}
				throw new KDBizException(ResManager.loadKDString("打印异常，请联系管理员查看日志。", "BosPrintBusinessServiceImpl_6", PROJECT_NAME, new Object[0]));
			}
		}
	}

	/**
	 * 业务公式校验
	 * @param formulaData 校验公式数组
	 * @return 校验结果
	 */
	@Deprecated
	public static Map<String, Object> validatePrintFormula(List<Object> formulaData){
		Map<String, Object> map = new HashMap<>(16);
		String status = "success";
		String result = "result";
		String msg = ResManager.loadKDString("校验成功", "BosPrintBusinessServiceImpl_2", PROJECT_NAME, new Object[0]);

		// The remote check is skipped for an empty list or for a list holding one blank entry.
		// Example: [""] returns success without calling bos. Any exception from the remote check
		// gives result=fail and the exception message as msg.
		if (!formulaData.isEmpty() && (formulaData.size() != 1 || !StringUtils.isBlank(formulaData.get(0)))) {
			try {
				DispatchServiceHelper.invokeBOSServiceByAppId("bos", "BosPrintService", "formulaResolution", new Object[]{formulaData, "validateFormula"});
			} catch (Exception e) {
				status = "fail";
				msg = e.getMessage();
			}
			map.put(result,status);
			map.put("msg",msg);
			return map;
		}
		map.put(result,status);
		map.put("msg",msg);
		return map;
	}

	/**
	 * 字段名称校验
	 * @param formulaData 校验公式数组
	 * @param dataSource 单据标识
	 * @return 校验结果
	 */
	@Deprecated
	public static Map<String, Object> validatePrintFormula(List<Object> formulaData, String dataSource){
		// Before the general check, each map entry with an entry-like dsType (Entry, Subentry,
		// Attach, Approveline, Approveactivity) must name the same dataSource as the argument; the
		// first mismatch returns fail.
		Map<String,Object> map = new HashMap<>(16);
		// Non-map entries and other dsTypes are not checked here; a blank dataSource argument
		// turns the check off.
		for (Object object : formulaData){
			if (object instanceof  Map){
				String ds = (String) ((Map<?, ?>) object).get("dataSource");
				String dsType = (String) ((Map<?, ?>) object).get("dsType");
				//只校验单据体字段名称
				if (("Entry".equals(dsType) || "Subentry".equals(dsType) || "Attach".equals(dsType) ||
						"Approveline".equals(dsType) || "Approveactivity".equals(dsType)) &&
						StringUtils.isNotBlank(dataSource) && !dataSource.equals(ds)){
					String status = "fail";
					String msg = ResManager.loadKDString("不支持不同单据体的字段组合，请检查公式", "BosPrintBusinessServiceImpl_4", PROJECT_NAME, new Object[0]);
					map.put("result",status);
					map.put("msg",msg);
					return map;
				}
			}
		}
		return validatePrintFormula(formulaData);
	}

	/**
	 * Same rules as the two-argument form, except that a null dataSource skips the entry check,
	 * and tplVersion is passed on to the remote formulaResolution call.
	 */
	public static Map<String, Object> validatePrintFormula(List<Object> formulaData, String dataSource, String tplVersion) {
		Map<String,Object> map = new HashMap<>(16);
		String status;
		if(dataSource != null) {
			for (Object object : formulaData) {
				if (object instanceof Map) {
					String ds = (String) ((Map<?, ?>) object).get("dataSource");
					String dsType = (String) ((Map<?, ?>) object).get("dsType");
					//只校验单据体字段名称
					if (("Entry".equals(dsType) || "Subentry".equals(dsType) || "Attach".equals(dsType) ||
							"Approveline".equals(dsType) || "Approveactivity".equals(dsType)) &&
							StringUtils.isNotBlank(dataSource) && !dataSource.equals(ds)) {
						 status = "fail";
						String msg = ResManager.loadKDString("不支持不同单据体的字段组合，请检查公式", "BosPrintBusinessServiceImpl_4", PROJECT_NAME, new Object[0]);
						map.put("result", status);
						map.put("msg", msg);
						return map;
					}
				}
			}
		}
		status = "success";
		String result = "result";
		String msg = ResManager.loadKDString("校验成功", "BosPrintBusinessServiceImpl_2", PROJECT_NAME, new Object[0]);

		// An empty list or one blank entry returns success without the remote call; otherwise a
		// failed call becomes result=fail with the exception message.
		if (!formulaData.isEmpty() && (formulaData.size() != 1 || !StringUtils.isBlank(formulaData.get(0)))) {
			try {
				DispatchServiceHelper.invokeBOSServiceByAppId("bos", "BosPrintService", "formulaResolution", new Object[]{formulaData, "validateFormula", tplVersion});
			} catch (Exception e) {
				status = "fail";
				msg = e.getMessage();
			}
			map.put(result,status);
			map.put("msg",msg);
			return map;
		}
		map.put(result,status);
		map.put("msg",msg);
		return map;
	}

	/**
	 * Deploys each file in list order and returns null both on success and for an empty or null
	 * list. The first failing file stops the loop, and files before it have already been deployed.
	 */
	public Map<String, Object> deployPrintFile(List<PrintDeployFile> prtFiles) {
		if (CollectionUtils.isEmpty(prtFiles)){
			return null;
		}
		for (PrintDeployFile prtFile : prtFiles){
			String fileName = prtFile.getFileName();
			String content = prtFile.getContent();
			// Empty content is rejected before parsing, with the file name in the message.
			if (StringUtils.isBlank(content)) {
				throw new KDBizException(String.format(ResManager.loadKDString("打印文件部署失败，文件内容为空，fileName=%s。", "BosPrintBusinessServiceImpl_9", PROJECT_NAME, new Object[0]), fileName));
			}
			try {
				JAXBContext cont = JAXBContext.newInstance(LibraryMetaXml.class, PrintTplMetaXml.class, PrintMetaLangXml.class, LibraryMetaLangXml.class);
				Unmarshaller unmarshaller = cont.createUnmarshaller();
				// The XML is parsed to a DOM with DOCTYPE declarations refused, then unmarshalled
				// into one of the four bound metadata classes.
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document document = db.parse(new ByteArrayInputStream(content.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
				Object baseXml = unmarshaller.unmarshal(document);
				// The service is chosen by type: library metadata and library language files go to
				// LibraryTplImpExp, and everything else to PrintTplImpExp.
				AbstractImpExp impExpService = createImpExpService(baseXml);
				if (baseXml instanceof IPrintBaseXml) {
					impExpService.deployFile(baseXml);
				} else if (baseXml instanceof PrintMetaLangXml){
					impExpService.saveTplMeteL((PrintMetaLangXml)baseXml);
				} else {
					throw new KDBizException(String.format(ResManager.loadKDString("打印文件部署失败，未识别的文件内容，fileName=%s。", "BosPrintBusinessServiceImpl_8", PROJECT_NAME, new Object[0]), fileName));
				}
			} catch (Exception e) {
				// Every failure is logged and rethrown as a KDBizException with only the message,
				// including the file-specific messages thrown inside the try.
				log.error(e);
				throw new KDBizException(e.getMessage());
			}
		}
		return null;
	}
	
	/**
	 * Only the two library XML classes select the library importer; any other object, including
	 * unknown ones, gets the print template importer.
	 */
	private AbstractImpExp createImpExpService(Object baseXml){
		if (baseXml instanceof LibraryMetaXml || baseXml instanceof LibraryMetaLangXml){
			return new LibraryTplImpExp();
		} else {
			return new PrintTplImpExp();
		}
	}
	/**
	 * 单据打印次数增加更新
	 * @param entityTypeId 业务实体id，如cal_voucher
	 * @param pkIds 主键
	 *
	 */
	public void updatePrintCountField(String entityTypeId,List<Object> pkIds,String recordModel) {
		// Null arguments, an empty key list, or an entity that is not a bill make the call do
		// nothing.
		if (entityTypeId == null || pkIds == null || pkIds.isEmpty() ||recordModel ==null)
			return;
		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityTypeId);
		if (!(dataEntityType instanceof BillEntityType)) {
			return;
		}
		Map<String, IDataEntityProperty> allFields = dataEntityType.getFields();
		// Only print count fields that have a non-blank alias are updated.
		List<IDataEntityProperty> printCountProps = allFields.values().stream().filter(property -> property instanceof PrintCountProp).
											 filter(prop -> StringUtils.isNotBlank(prop.getAlias())).collect(Collectors.toList());
		if (!printCountProps.isEmpty()) {
			ISimpleProperty pkProp = dataEntityType.getPrimaryKey();
			QFilter[] qFilters = new QFilter[1];
			qFilters[0] = new QFilter(pkProp.getName(), "in", pkIds.toArray());
			String selectedFields = printCountProps.stream().map(IMetadata::getName).collect(Collectors.joining(","));
			// Loads only the primary key and the counter fields for the given keys; keys with no
			// record are simply missing from the map.
			Map<Object, DynamicObject> dataEntites = BusinessDataServiceHelper.loadFromCache(entityTypeId, pkProp.getName() + "," + selectedFields, qFilters);
			for (DynamicObject dynamicObject : dataEntites.values()) {
				for (IDataEntityProperty property : printCountProps) {
					PrintCountProp printCountProp = (PrintCountProp) property;
					// PRINT increases only counters set to PRINT. OPERATE increases counters set
					// to OPERATE or with no mode. Example: a counter with an empty mode at 3
					// becomes 4 for OPERATE and stays 3 for PRINT.
					if (PrintCountProp.PrintRecordModel.PRINT.getValue().equals(recordModel) && recordModel.equals(printCountProp.getRecordModel())) {
						Integer printCount = (Integer)printCountProp.getValue(dynamicObject);
						printCountProp.setValue(dynamicObject, printCount + 1);
					} else if (PrintCountProp.PrintRecordModel.OPERATE.getValue().equals(recordModel) && (recordModel.equals(printCountProp.getRecordModel()) || StringUtils.isEmpty(printCountProp.getRecordModel()))) {
						Integer printCount = (Integer)printCountProp.getValue(dynamicObject);
						printCountProp.setValue(dynamicObject, printCount + 1);
					}
				}
			}

			// All loaded bills are saved in one call, even ones whose counters did not change; a
			// save failure becomes a KDException with the print-exception code.
			try {
				SaveServiceHelper.save(dataEntites.values().toArray(new DynamicObject[0]));
			} catch (Exception e) {
				throw new KDException(e, new ErrorCode("print-exception", "%s"), new Object[]{ResManager.loadKDString("更新打印次数时发生错误。", "AbstractPrint_33", "bos-noteprint", new Object[0])});
			}
		}
	}



	/**
	 * 单据打印信息更新
	 * @param param 打印信息参数
	 *
	 */
	public void updatePrintInfo(PrintInfoParam param) {
		// Empty entity, keys or record mode, or an entity that is not a bill, make the call do
		// nothing.
		String entityTypeId = param.getEntityTypeId();
		List<Object> pkIds = param.getPkIds();
		String recordModel = param.getRecordModel();
		if (StringUtils.isBlank(entityTypeId) || CollectionUtils.isEmpty(pkIds) || StringUtils.isBlank(recordModel))
			return;

		MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityTypeId);
		if (!(dataEntityType instanceof BillEntityType)) {
			return;
		}

		//设置当前登录用户
		long userId = param.getUserId();
		// A userId of -1 means no user was given, so the current request user is recorded instead.
		if (userId == -1){
			userId = RequestContext.get().getCurrUserId();
		}

		Map<String, IDataEntityProperty> allFields = dataEntityType.getFields();
		List<PrintCountProp> printCountProps = new ArrayList<>(1);
		List<PrintUserProp> printUserProps = new ArrayList<>(1);
		List<PrintTimeProp> printTimeProps = new ArrayList<>(1);

		// Each field with a non-blank alias goes into the first matching list (count, then user,
		// then time), so a field is never put in two lists.
		for (IDataEntityProperty property : allFields.values()) {
			if (property instanceof PrintCountProp && StringUtils.isNotBlank(property.getAlias())) {
				printCountProps.add((PrintCountProp) property);
			} else if (property instanceof PrintUserProp && StringUtils.isNotBlank(property.getAlias())) {
				printUserProps.add((PrintUserProp) property);
			} else if (property instanceof PrintTimeProp && StringUtils.isNotBlank(property.getAlias())) {
				printTimeProps.add((PrintTimeProp) property);
			}
		}
		List<IDataEntityProperty> allProp = new ArrayList<>(3);
		allProp.addAll(printCountProps);
		allProp.addAll(printUserProps);
		allProp.addAll(printTimeProps);

		// Only the primary key and the collected print fields are loaded; nothing is loaded or
		// saved when the bill has no such fields.
		if (!allProp.isEmpty()) {
			ISimpleProperty pkProp = dataEntityType.getPrimaryKey();
			QFilter[] qFilters = new QFilter[1];
			qFilters[0] = new QFilter(pkProp.getName(), "in", pkIds.toArray());
			String selectedFields = allProp.stream().map(IMetadata::getName).collect(Collectors.joining(","));
			Map<Object, DynamicObject> dataEntites = BusinessDataServiceHelper.loadFromCache(entityTypeId, pkProp.getName() + "," + selectedFields, qFilters);
			for (DynamicObject dynamicObject : dataEntites.values()) {
				for (PrintCountProp printCountProp : printCountProps) {
					if (recordModel.equals(PrintCountProp.PrintRecordModel.PRINT.getValue()) && recordModel.equals(printCountProp.getRecordModel())) {
						Integer printCount = (Integer)printCountProp.getValue(dynamicObject);
						printCountProp.setValue(dynamicObject, printCount + 1);
					} else if (recordModel.equals(PrintCountProp.PrintRecordModel.OPERATE.getValue()) && (recordModel.equals(printCountProp.getRecordModel()) || StringUtils.isEmpty(printCountProp.getRecordModel()))) {
						Integer printCount = (Integer)printCountProp.getValue(dynamicObject);
						printCountProp.setValue(dynamicObject, printCount + 1);
					}
				}

				// Counters follow the same PRINT/OPERATE rules as updatePrintCountField. Printer
				// user and print time are set only for PRINT, and every bill in this call gets the
				// same time value.
				if (recordModel.equals(PrintCountProp.PrintRecordModel.PRINT.getValue())) {
					for (PrintUserProp printUserProp : printUserProps){
						printUserProp.setValue(dynamicObject, userId);
					}

					Date date = new Date();
					for (PrintTimeProp printTimeProp : printTimeProps){
						printTimeProp.setValue(dynamicObject, date);
					}
				}
			}

			// Saves every loaded bill in one call; a failure is wrapped in a KDException with the
			// print-exception code.
			try {
				SaveServiceHelper.save(dataEntites.values().toArray(new DynamicObject[0]));
			} catch (Exception e) {
				throw new KDException(e, new ErrorCode("print-exception", "%s"), new Object[]{ResManager.loadKDString("更新打印次数时发生错误。", "AbstractPrint_33", "bos-noteprint", new Object[0])});
			}
		}
	}
}
