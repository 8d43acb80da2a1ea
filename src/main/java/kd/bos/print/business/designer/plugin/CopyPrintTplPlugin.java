/*
 * Dialog that copies an existing print template. The source is picked in field "oritpl", which can
 * be prefilled from the "oriTplId" show parameter. The new number is proposed as the source number
 * plus "_copy", with the "kdprint_" prefix added or removed. OK validates the number and the org
 * permission, builds copied metadata through a builder from TplCopyFactory, and calls
 * createPrintTemplate with the source's localized rows. The result is returned to the parent view
 * and the dialog closes; any exception is shown as a tip and the dialog stays open.
 */
package kd.bos.print.business.designer.plugin;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.designer.tplcopy.builder.ITplCopyBuilder;
import kd.bos.print.business.designer.tplcopy.factory.TplCopyFactory;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.utils.PrintOpLogMsgEnum;
import kd.bos.print.business.utils.PrintOpLogUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class CopyPrintTplPlugin extends AbstractNewPrintTplPlugin {
	private static final Log logger = LogFactory.getLog(CopyPrintTplPlugin.class);
	private static final String KEY_ORI_TPL = "oritpl";
	private static final String BIZ_ENTITY = "bizentity";
	private static final String ID = "id";
	private static final String FORM_ID = "formId";
	private static final String ENTITY_ID = "entityId";
	private static final String TABLE_METADATA_L = "t_svc_printmeta_l";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit bsdPrintTpl = getView().getControl(KEY_ORI_TPL);
		bsdPrintTpl.addBeforeF7SelectListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Without custom params nothing is prefilled and the user picks the source manually.
		Map configinfo = getView().getFormShowParameter().getCustomParams();
		if (null != configinfo) {
			String oriTplId = (String) configinfo.get("oriTplId");
			getModel().setValue(KEY_ORI_TPL, oriTplId);
			PrintMetadata oriPrintMetadata = PrintMetadataUtil.getPrintMetadata(oriTplId);
			// If the source metadata cannot be found, oritpl stays set but bizentity and number
			// are left empty.
			if (null == oriPrintMetadata) {
				logger.debug("CopyPrintTplPlugin afterCreateNewData error, oriPrintMetadata is null, oriTplId:{}",
						oriTplId);
				return;
			}
			// The form id is set before the number is proposed, so both reflect the same source.
			getModel().setValue(BIZ_ENTITY, oriPrintMetadata.getFormId());
			setModelValue();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String property = e.getProperty().getName();
		if (KEY_ORI_TPL.equals(property)) {
			setModelValue();
		}  else if (KEY_NUMBER.equals(property)) {
			Object value = getModel().getValue(KEY_NUMBER);
			// A blank number is left alone so that clearing the field does not produce a bare
			// prefix.
			if (!StringUtils.isNotBlank(value)) {
				return;
			}

			String tplNum = String.valueOf(value);
			// The prefix is forced only when NumberCheckUtils.isKingdeeISV() returns true. If
			// setValue raises this event again, the value already starts with "kdprint_", so the
			// loop ends.
			if (!NumberCheckUtils.isKingdeeISV()) {
				return;
			}

			if (!tplNum.startsWith("kdprint_")) {
				tplNum = "kdprint_" + tplNum;
				getModel().setValue(KEY_NUMBER, tplNum);
			}
		}
	}

	private void setModelValue() {
		// Returns quietly when no source template is selected.
		DynamicObject oriTplObj = (DynamicObject) getModel().getValue(KEY_ORI_TPL);
		if (ObjectUtils.isEmpty(oriTplObj)) {
			return;
		}

		String number = (String) oriTplObj.get(KEY_NUMBER);
		String tplNum = genTplNumber(number);
		// Example: source "sale" gives "sale_copy", which becomes "kdprint_sale_copy" when
		// isKingdeeISV() is true. Source "kdprint_sale" gives "kdprint_sale_copy", which becomes
		// "sale_copy" when it is false.
		boolean withKdPrefix = tplNum.startsWith("kdprint_");

		if (NumberCheckUtils.isKingdeeISV()) {
			if (!withKdPrefix) {
				tplNum = "kdprint_" + tplNum;
			}
		} else if (withKdPrefix) {
			tplNum = tplNum.replaceFirst("kdprint_", "");
		}
		getModel().setValue(KEY_NUMBER, tplNum);
	}

	@Override
	protected String genTplNumber(String number) {
		return number + "_copy";
	}

	@Override
	public void click(EventObject evt) {
		Control c = (Control) evt.getSource();
		// The key is lower-cased before matching the lower-case button constants.
		String key = c.getKey().toLowerCase();

		switch (key) {
			case BTN_CANCEL:
				this.getView().close();
				break;
			case BTN_OK:
				newPrintTpl();
				break;
			default:
				break;
		}

	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
	}

	private void newPrintTpl() {
		Map result;

		try {
			ILocaleString name = (ILocaleString) getModel().getValue(KEY_NAME);
			String number = (String) getModel().getValue(KEY_NUMBER);

			// The ISV check runs before the general number check. The first failure is shown as a
			// tip and nothing is created.
			Tuple<Boolean, String> validRes = NumberCheckUtils.validateIsv(number);
			if (!validRes.item1) {
				this.getView().showTipNotification(validRes.item2);
				return;
			}
			validRes = NumberCheckUtils.validate(number);
			if (!validRes.item1) {
				this.getView().showTipNotification(validRes.item2);
				return;
			}

			//组织
			DynamicObject orgObj = getModel().getDataEntity().getDynamicObject("createOrg");
			if (orgObj != null) {
				Long orgId = orgObj.getLong(ID);
				boolean hasPermission = NewPrintTplGuidePlugin.checkTplPermission(orgId, "47156aff000000ac");
				if (!hasPermission) {
					String permItemName = String.valueOf(PermissionServiceHelper.getPermItemNameById("47156aff000000ac"));
					String formName = String.valueOf(FormMetadataCache.getFormConfig("bos_manageprinttpl").getCaption());

					this.getView().showErrorNotification(String.format(ResManager.loadKDString(
							"无“%1$s”的“%2$s”权限，请联系管理员。",
							"PrintDesignerPlugin_15", PROJECT_NAME), formName, permItemName));

					return;
				}
			}

			ITplCopyBuilder tplCopyBuilder = TplCopyFactory.getBuilder(getModel(), getView());
			if (null == tplCopyBuilder) {
				throw new KDBizException("create tplCopyBuilder error, tplCopyBuilder is null");
			}
			Map resultMetedata = tplCopyBuilder.build();

			// The built map supplies entityId and formId and also acts as source data, so paper,
			// pages, plugins and bizType come from it.
			result = createPrintTemplate(number, name, (String) resultMetedata.get(ENTITY_ID),
					(String) resultMetedata.get(FORM_ID), resultMetedata, queryLocalValueMap(resultMetedata));

			//记录操作日志
			PrintOpLogUtils.addLog(this.getView().getParentView(), number, PrintOpLogMsgEnum.TPL_COPY);
		} catch (Exception e) {
			// This also catches the duplicate-number and blank-name exceptions from
			// createPrintTemplate and shows their messages as tips.
			getView().showTipNotification(e.getMessage());
			return;
		}

		// Reached only on success, so the parent receives the map with tplId.
		getView().returnDataToParent(result);
		getView().close();
	}

	private Map<String, String> queryLocalValueMap(Map resultMetadata) {
		Object id;
		// Without a source id no query runs, and createPrintTemplate receives a null map.
		if ((id = resultMetadata.get(ID)) == null) {
			return null;
		}
		String select = String.format("select flocaleid,fdata from %s where fid = ?", TABLE_METADATA_L);
		// Builds a map from locale id to fdata for the source row. Rows with a null locale or null
		// data are skipped, and no rows gives an empty map.
		return DB.query(DBRoute.basedata, select, new SqlParameter[]{new SqlParameter("fid", Types.VARCHAR, id.toString())}, (ResultSet res) -> {
			Map<String, String> localValueMap = new HashMap<>(8);
			while (res.next()) {
				String localId;
				String localData;
				if ((localId = res.getString(1)) != null && (localData = res.getString(2)) != null) {
					localValueMap.put(localId, localData);
				}
			}
			return localValueMap;
		});
	}


}
