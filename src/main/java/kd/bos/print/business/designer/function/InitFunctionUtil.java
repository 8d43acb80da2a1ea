/*
 * Loads a catalogue of print-designer functions from the classpath resource /PrintInitFunction.xml
 * and translates their texts into the current request's language. The result is cached once per
 * language. getFun first checks the cache for that language. On a miss it parses the XML with the
 * reader from getSaxReader. Each child of the root becomes a FunctionBuilder category, each
 * grandchild becomes a FunctionItem in that category, and the finished list is stored under the
 * language.
 */
package kd.bos.print.business.designer.function;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class InitFunctionUtil {

	/**
	 * 项目名称
	 */
	private static final String PROJECT_NAME = "bos-print-InitFunction";

	private InitFunctionUtil() {
		throw new IllegalStateException("Utility class");
	}

	/**
	 * Keyed by the language string from RequestContext. It is a concurrent map so that parallel
	 * requests can read and fill it. Nothing in the shown code removes an entry.
	 */
	private static final Map<String/* locale value */, List<FunctionBuilder>> localeDataCache = new ConcurrentHashMap<>(8);

	private static SAXReader getSaxReader() {
		SAXReader saxReader = new SAXReader();
		try {
			// The reader rejects DOCTYPE declarations and does not resolve external general or
			// parameter entities. If the parser refuses a feature, the SAXException is swallowed
			// and the reader is returned with its remaining settings.
			saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ignore) {
			// ignore
		}
		return saxReader;
	}

	public static List<FunctionBuilder> getFun() {
		String lang = RequestContext.get().getLang().toString();

		List<FunctionBuilder> result;

		if ((result = localeDataCache.get(lang)) != null) {
			return result;
		}

		result = new ArrayList<>(10);
		// try-with-resources closes the resource stream whether parsing succeeds or throws.
		try (InputStream in = InitFunctionUtil.class.getResourceAsStream("/PrintInitFunction.xml")) {
			SAXReader reader = getSaxReader();
			Document doc = reader.read(in);
			Element rootElement = doc.getRootElement();
			Iterator<Element> iterator = rootElement.elementIterator();
			while (iterator.hasNext()) {
				Element element = iterator.next();
				List<FunctionItem> items = new ArrayList<>(10);
				String categorykey = element.attributeValue("Key");
				String name = element.attributeValue("Name");
				// The category's resource key is derived from its Key attribute, for example Key
				// "Math" gives "Math_Name". The Name attribute is the default text passed to
				// loadKDString.
				FunctionBuilder fb = new FunctionBuilder(categorykey,
						ResManager.loadKDString(name, categorykey + "_Name", PROJECT_NAME), items);
				result.add(fb);
				List<Element> functionlist = element.elements();
				for (Element object : functionlist) {
					String key = object.attributeValue("Key");
					String funName = object.attributeValue("Name");
					String title = object.attributeValue("Title");
					String text = object.getText();

					// Each item gets three resource keys built from its own Key, for example
					// "abs_Name", "abs_Title" and "abs_Text". The text is the element's body
					// rather than an attribute.
					FunctionItem fi = new FunctionItem(key, ResManager.loadKDString(funName, key + "_Name", PROJECT_NAME),
							ResManager.loadKDString(title, key + "_Title", PROJECT_NAME),
							ResManager.loadKDString(text, key + "_Text", PROJECT_NAME));
					items.add(fi);
				}
			}
		} catch (Exception e) {
			// Any read or parse failure is rethrown with only its message, and nothing is cached,
			// so the next call parses again.
			throw new KDBizException(e.getMessage());
		}

		localeDataCache.put(lang, result);

		return result;
	}
}
