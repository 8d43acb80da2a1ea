/*
 * Supplies the built-in system field data source. init sets the fixed key, a localized name and
 * the Sys type. buildItems returns eight formula nodes for page numbers, print time, print user
 * and row numbers, in that order. Each node's key is the formula text itself and its name is a
 * localized string, so changing a formula changes the node key.
 */
package kd.bos.print.business.designer.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

public class SystemDsBuilder extends BaseDsBuilder {


	private static final String PROJECT_NAME = "bos-print-business";

	public static final String sysKey = "$DsKey=[System]";


	@Override
	public void init() {

		key = sysKey;
		name = ResManager.loadKDString("系统字段", "SystemDsBuilder_0", PROJECT_NAME);
		dsType = DsType.Sys;

	}



	/**
	 * 构建系统字段节点
	 */
	@Override
	public List buildItems() {

		/** 系统字段 key **/

		String pageNumberFormula = "=getPageNumber()"; // 当前页码
		String pageTotalFormula = "=getPageTotal()"; // 总页码

		// %1$s and %2$s are filled with the localized words around the number, giving with the
		// default strings ="第" + getPageNumber() + "/" + getPageTotal() + "页", itself an
		// expression joining text with the two page functions.
		String pageNumberWithTotalFormula1 = String.format(
				"=\"%1$s\" + getPageNumber() + \"/\" + getPageTotal() + \"%2$s\"",
				ResManager.loadKDString("第", "SystemDsBuilder_11", PROJECT_NAME),
				ResManager.loadKDString("页", "SystemDsBuilder_12", PROJECT_NAME)); // 页码：第X/Y页

		// Positional arguments let the page word be passed twice; the full-width comma between the
		// two parts sits in the format string, not in a localized resource.
		String pageNumberWithTotalFormula2 = String.format(
				"=\"%1$s\" + getPageNumber() + \"%2$s，%3$s\" + getPageTotal() + \"%4$s\"",
				ResManager.loadKDString("第", "SystemDsBuilder_11", PROJECT_NAME),
				ResManager.loadKDString("页", "SystemDsBuilder_12", PROJECT_NAME),
				ResManager.loadKDString("共", "SystemDsBuilder_13", PROJECT_NAME),
				ResManager.loadKDString("页", "SystemDsBuilder_12", PROJECT_NAME)); // 页码：第X页，共Y页

		String nowFormula = "=now()"; // 打印时间
		String userNameFormula = "=getUserName()"; // 打印人

		String rowNumberFormula = "=getRowNumber()"; // 数据行行号
		String groupRowNumberFormula = "=getGroupRowNumber()"; // 分组内行号

		/** 系统字段 KDString **/

		String KDStringPageNumber = ResManager.loadKDString("当前页码", "SystemDsBuilder_3", PROJECT_NAME);

		String KDStringPageTotal = ResManager.loadKDString("总页码", "SystemDsBuilder_4", PROJECT_NAME);

		String KDStringPageNumberWithTotal1 = ResManager.loadKDString("页码：第X/Y页", "SystemDsBuilder_5",
				PROJECT_NAME); // 页码：第X/Y页

		String KDStringPageNumberWithTotal2 = ResManager.loadKDString("页码：第X页，共Y页",
				"SystemDsBuilder_6", PROJECT_NAME); // 页码：第X页，共Y页

		String KDStringNow = ResManager.loadKDString("打印时间", "SystemDsBuilder_7", PROJECT_NAME);
		String KDStringPrintUser = ResManager.loadKDString("打印人", "SystemDsBuilder_8", PROJECT_NAME);

		String KDStringRowNumber = ResManager.loadKDString("数据行行号", "SystemDsBuilder_9",
				PROJECT_NAME);

		String KDStringGroupRowNumber = ResManager.loadKDString("分组内行号", "SystemDsBuilder_10",
				PROJECT_NAME);

		// Nodes are added in a fixed order; page and row counters use Number, the composed page
		// texts and user name use Text, and print time uses Date.
		List<Object> formulaNodes = new ArrayList<>(10);

		formulaNodes.add(createFieldNode(pageNumberFormula, KDStringPageNumber, FieldType.Number));
		formulaNodes.add(createFieldNode(pageTotalFormula, KDStringPageTotal, FieldType.Number));
		formulaNodes.add(createFieldNode(pageNumberWithTotalFormula1, KDStringPageNumberWithTotal1, FieldType.Text));
		formulaNodes.add(createFieldNode(pageNumberWithTotalFormula2, KDStringPageNumberWithTotal2, FieldType.Text));
		formulaNodes.add(createFieldNode(nowFormula, KDStringNow, FieldType.Date));
		formulaNodes.add(createFieldNode(userNameFormula, KDStringPrintUser, FieldType.Text));
		formulaNodes.add(createFieldNode(rowNumberFormula, KDStringRowNumber, FieldType.Number));
		formulaNodes.add(createFieldNode(groupRowNumberFormula, KDStringGroupRowNumber, FieldType.Number));
		return formulaNodes;
	}
}
