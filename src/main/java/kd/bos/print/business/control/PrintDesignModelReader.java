/*
 * Loads the print designer model from a classpath XML resource into a map keyed by the name of
 * each top-level element. The constructor registers two delegate readers under string keys. During
 * reading, an element whose Reader attribute is not blank goes to the registered delegate. Any
 * other element is converted generically with elementToObject. When an extension code is given,
 * its extension resource and the root element are passed to extModelParser before the elements are
 * iterated.
 */
package kd.bos.print.business.control;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.print.api.facade.IPrintControlModelFacade;
import kd.bos.print.api.facade.PrtFacadeFactory;

import org.dom4j.Document;
import org.dom4j.Element;

public class PrintDesignModelReader extends BaseModelReader {

	/**
	 * Keys here must equal, character for character, the values of the Reader attribute in the
	 * model XML.
	 */
	private Map<String, BaseModelReader> readerMap = new HashMap<>();

	public PrintDesignModelReader() {
		// 获取控件实体
		List<IPrintControlModelFacade> controlModelFacades = PrtFacadeFactory.getControlModelFacades();
		// 实体反射读取
		PrintControlReader controlReader = new PrintControlReader();
		controlReader.setControlModelFacades(controlModelFacades);
		readerMap.put("PrintControlReader", controlReader);
		// PageLayout对象为布局控件的子页签的对象,其他的控件一样
		readerMap.put("TabLayoutReader", new TabLayoutReader());
	}

	public Map read() throws Exception {
		return read("/PrintDesignModel.xml", "PrintDesignModel", null);
	}

	public Map read(String ext) throws Exception {
		return read("/PrintDesignModel.xml", "PrintDesignModel", ext);
	}

	private Map read(String path, String modelType, String ext) throws Exception {
		Map meta = new HashMap();
		// A path starting with "/" resolves from the classpath root, and try-with-resources closes
		// the stream after parsing.
		try (InputStream inputStream = this.getClass().getResourceAsStream(path)) {

			Document document = getDocument(inputStream);
			Element rootElement = document.getRootElement();
			
			if(ext != null) {
				// For example, ext "abc" looks for "/PrintDesignModel_abc.xml"; a null ext skips
				// this step entirely.
				extModelParser(String.format("/PrintDesignModel_%s.xml", ext), ext, rootElement);
			}

			Iterator<Element> iterator = rootElement.elementIterator();

			while (iterator.hasNext()) {
				Element element = iterator.next();
				String readerKey = element.attributeValue("Reader");
				if (StringUtils.isNotBlank(readerKey)) {
					BaseModelReader reader = readerMap.get(readerKey);
					Object readObj = reader.read(element, ext);
					// Entries are keyed by element name, so a later sibling with the same name
					// replaces an earlier one.
					meta.put(element.getName(), readObj);
				} else {
                    meta.put(element.getName(), elementToObject(element, modelType));
				}
			}
		}

		return meta;
	}

}
