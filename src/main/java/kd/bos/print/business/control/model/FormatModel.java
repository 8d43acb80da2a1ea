/*
 * Builds the option lists for the date and time format pickers, each option a map whose Name is a
 * sample display text and whose Value is a format pattern. Every list starts with a localized "no
 * formatting" option whose Value is "-". After it come pattern and text pairs taken index by index
 * from two parallel arrays. The arrays are chosen by the current request language: zh_CN and zh_TW
 * get longer sets with Chinese forms, and other languages get shorter ones.
 */
package kd.bos.print.business.control.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;

public class FormatModel {

	/**
	 * Resource project passed to ResManager.loadKDString together with each resource key.
	 */
	private static final String PROJECT_NAME = "bos-print-business";

	/**
	 * 获取预定义的日期格式
	 */
	public static List<Map<String, String>> getDateFormats() {
		return getDateFormatsInner();
	}

	/**
	 * 获取预定义的时间格式
	 */
	public static List<Map<String, String>> getTimeFormats() {
		return getTimeFormatsInner();
	}

	/**
	 * 获取预定义的日期格式
	 */
	private static List<Map<String, String>> getDateFormatsInner() {
		// The capacity is only a hint; the Chinese date list grows to 28 entries (1 plus 27 pairs)
		// and the other to 19.
		List<Map<String, String>> dateFormats = new ArrayList<>(10);
		Map<String, String> item = null;

		// 不格式化
		item = new HashMap<>(16);
		item.put("Name", ResManager.loadKDString("不格式化", "FormatModel_14", PROJECT_NAME));
		// "-" is the Value that marks the no-formatting choice, distinct from every pattern below.
		item.put("Value", "-");
		dateFormats.add(item);

		String[] datePatterns = getDatePatterns();
		String[] dateTexts = getDateTexts();

		// The loop runs over the pattern array and reads the text at the same index, so both
		// arrays must stay equal in length and order. For example, index 0 pairs "2001-3-14" with
		// "yyyy-m-d", and in Chinese locales index 11 pairs "星期四" with "aaaa;@".
		for (int i = 0; i < datePatterns.length; i++) {
			item = new HashMap<>(16);
			item.put("Name", dateTexts[i]);
			item.put("Value", datePatterns[i]);

			dateFormats.add(item);
		}

		return dateFormats;
	}

	/**
	 * 获取预定义的时间格式
	 */
	private static List<Map<String, String>> getTimeFormatsInner() {
		// The time list ends with 8 entries in Chinese locales (1 plus 7 pairs) and 3 otherwise.
		List<Map<String, String>> timeFormats = new ArrayList<>(10);
		Map<String, String> item = null;

		// 不格式化
		item = new HashMap<>(16);
		item.put("Name", ResManager.loadKDString("不格式化", "FormatModel_21", PROJECT_NAME));
		item.put("Value", "-");
		timeFormats.add(item);

		String[] timePatterns = getTimePatterns();
		String[] timeTexts = getTimeTexts();

		// Same index pairing as the date list; for example, index 0 in Chinese locales pairs
		// "8:55:10 上午" with "h:mm:ss AM/PM;@".
		for (int i = 0; i < timePatterns.length; i++) {
			item = new HashMap<>(16);
			item.put("Name", timeTexts[i]);
			item.put("Value", timePatterns[i]);

			timeFormats.add(item);
		}

		return timeFormats;
	}

	private static String[] getTimeTexts() {
		String[] timeTexts;

		// The language is compared by its exact toString form, and each helper repeats the check,
		// so the text and pattern helpers pick matching sets only when they run under the same
		// request language.
		if ("zh_CN".equals(RequestContext.get().getLang().toString()) || "zh_TW".equals(RequestContext.get().getLang().toString())) {
			timeTexts = new String[] { "8:55:10 上午" // h:mm:ss AM/PM;@
					, "18:55", "8:55 上午" // h:mm AM/PM;@

					, "18:55:10", "18时55分", "18时55分10秒"

					, "十八时五十五分" };
		} else {
			// These two samples line up with the two non-Chinese patterns in getTimePatterns.
			timeTexts = new String[] { // @formatter:off
					"18:55", // h:mm;@
					"18:55:10",// h:mm:ss;@
			}; // @formatter:on
		}

		return timeTexts;
	}

	private static String[] getTimePatterns() {
		String[] timePatterns;

		if ("zh_CN".equals(RequestContext.get().getLang().toString()) || "zh_TW".equals(RequestContext.get().getLang().toString())) {
			// Seven patterns, one for each of the seven Chinese sample texts in getTimeTexts.
			timePatterns = new String[] { // @formatter:off
					"h:mm:ss AM/PM;@", "h:mm;@", "h:mm AM/PM;@", "h:mm:ss;@", "h时mm分;@", "h时mm分ss秒;@",
					"[DBNum1]h时mm分;@", };// @formatter:on

		} else {
			timePatterns = new String[] { // @formatter:off
					"h:mm;@", "h:mm:ss;@", }; // @formatter:on
		}
		return timePatterns;
	}

	private static String[] getDateTexts() {
		String[] dateTexts;

		if ("zh_CN".equals(RequestContext.get().getLang().toString()) || "zh_TW".equals(RequestContext.get().getLang().toString())) {
			// Twenty-seven samples that pair by position with the twenty-seven Chinese patterns in
			// getDatePatterns; inserting or removing one shifts every later pairing.
			dateTexts = new String[] { // @formatter:off
					"2001-3-14",
					"2001-03-14",
					"2001/3/14",
					"2001/03/14 14:34:11",
					"2001-03",

					"二〇〇一年三月十四日",
					"二〇〇一年三月",
					"三月十四日",
					"2001年3月14日",
					"2001年3月",
					"3月14日",

					"星期四",
					"四",

					"2001-3-14 8:55 上午",
					"2001-3-14 18:55",

					"01-3-14",
					"3-14",
					"3-14-01",
					"03-14-01",

					"14-Mar",
					"14-Mar-01",
					"Mar-01",
					"14-Mar-2001",
					"March-01",
					"M",
					"M-01",
					"20010314"
			}; // @formatter:on

		} else {
			// Eighteen samples, matching the eighteen non-Chinese patterns in getDatePatterns
			// position for position.
			dateTexts = new String[] { // @formatter:off
					"2001-3-14",
					"2001-03-14",
					"2001/3/14",
					"2001/03/14 14:34:11",
					"2001-03",

					"2001-3-14 18:55",

					"01-3-14",
					"3-14",
					"3-14-01",
					"03-14-01",

					"14-Mar",
					"14-Mar-01",
					"Mar-01",
					"14-Mar-2001",
					"March-01",
					"M",
					"M-01",
					"20010314"

			}; // @formatter:on

		}
		return dateTexts;
	}

	private static String[] getDatePatterns() {
		String[] datePatterns;

		if ("zh_CN".equals(RequestContext.get().getLang().toString()) || "zh_TW".equals(RequestContext.get().getLang().toString())) {
			// The slashes are escaped with backslashes inside the pattern strings; the sample
			// texts show them as plain "/".
			datePatterns = new String[] { // @formatter:off

					"yyyy-m-d", "yyyy-mm-dd", "yyyy\\/m\\/d", "yyyy\\/mm\\/dd HH:mm:ss", "yyyy-MM",

					"[DBNum1]yyyy年m月d日;@", "[DBNum1]yyyy年m月;@", "[DBNum1]m月d日;@",

					"yyyy年m月d日;@", "yyyy年m月;@", "m月d日;@",

					"aaaa;@", "aaa;@", // 星期

					"yyyy-m-d h:mm AM/PM;@", "yyyy-m-d h:mm;@",

					"yy-m-d;@", "m-d;@", "m-d-yy;@", "mm-dd-yy;@",

					"d-mmm;@", "dd-mmm-yy;@", "mmm-yy;@", "dd-mmm-yyyy;@", "mmmm-yy;@", "mmmmm;@",
					"mmmmm-yy;@", "yyyymmdd"

			};// @formatter:on
		} else {
			datePatterns = new String[] { // @formatter:off
					"yyyy-m-d", "yyyy-mm-dd", "yyyy\\/m\\/d", "yyyy\\/mm\\/dd HH:mm:ss", "yyyy-MM",

					"yyyy-m-d h:mm;@",

					"yy-m-d;@", "m-d;@", "m-d-yy;@", "mm-dd-yy;@",

					"d-mmm;@", "dd-mmm-yy;@", "mmm-yy;@", "dd-mmm-yyyy;@", "mmmm-yy;@", "mmmmm;@",
					"mmmmm-yy;@", "yyyymmdd" }; // @formatter:on
		}
		return datePatterns;
	}
}
