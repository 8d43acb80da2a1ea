/*
 * Reads a layout element by turning each of its child elements into an object with the
 * PrintDesignModel model type, returning them as a list in document order.
 */
package kd.bos.print.business.control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Element;

/**
 * 布局控件的PageLayout读取
 */
public class TabLayoutReader extends BaseModelReader {

	@Override
	protected Object read(Element element) throws Exception {
		// The single-argument form delegates with a null extension.
		return read(element, null);
	}
	
	@Override
	protected Object read(Element element, String ext) throws Exception {
		// An element with no children yields an empty list.
		List tabLayouts = new ArrayList<>();
		Iterator<Element> iterator = element.elementIterator();
		while (iterator.hasNext()) {
			Element layoutEl = iterator.next();
			tabLayouts.add(elementToObject(layoutEl, "PrintDesignModel"));
		}
		return tabLayouts;
	}
}
