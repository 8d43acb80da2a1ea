/*
 * Builds the control palette of the print designer from classpath XML. read treats each child of
 * the given element as a category, turns its attributes into a map, and, for each control child,
 * loads the resource named by that child's Id through readControl. readControl applies any
 * extension overlay, then converts the control's attributes, its Default and Accept data, and its
 * property groups. Properties inside a group's Nodes come either from the element itself or, for
 * InheritProperty, from the cached common properties as filtered and patched by
 * getInheritProperties. Registered facades see each property, or each list of inherited
 * properties, before it is added and may change it.
 */
package kd.bos.print.business.control;

import com.alibaba.fastjson.JSONArray;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.print.api.facade.IPrintControlModelFacade;

import org.dom4j.Document;
import org.dom4j.Element;

public class PrintControlReader extends BaseModelReader {

    /**
     * Hooks called while properties are collected; null until set, and read only through
     * getControlModelFacades.
     */
    private List<IPrintControlModelFacade> controlModelFacades;

    public List<IPrintControlModelFacade> getControlModelFacades() {
        // Falls back to an empty list so the forEach calls in readControl work when no facades are
        // set.
        if(controlModelFacades == null){
            controlModelFacades = Collections.emptyList();
        }
        return controlModelFacades;
    }

    public void setControlModelFacades(List<IPrintControlModelFacade> controlModelFacades) {
        this.controlModelFacades = controlModelFacades;
    }

    @Override
    protected Object read(Element element) throws Exception {
        // A null ext reads only the base resources and skips every overlay.
        return read(element, null);
    }

    @Override
    protected Object read(Element element, String ext) throws Exception {
        // 加载类别
        List categoryList = new ArrayList();

        // 获取类别
        Iterator<Element> iterator = element.elementIterator();

        while (iterator.hasNext()){
            Element categoryEl = iterator.next();
            // 控件
            Map category = elementAttributeToObj(categoryEl,"PrintDesignModel");
            categoryList.add(category);

            // 加载控件
            List<Element> controlEls = categoryEl.elements();

            List controls = new ArrayList(10);
            // The control list is stored under the category element's tag name, so each category
            // map holds its own attributes plus one list of controls.
            category.put(categoryEl.getName(), controls);

            for (Element e : controlEls){
                // 控件id
                String controlName = e.attributeValue("Id");
                // Each control child contributes only its Id; the full definition comes from its
                // own resource, which is parsed again on every call, since only common properties
                // are cached.
                Map control = readControl(controlName, ext);
                controls.add(control);
            }

        }

        return categoryList;
    }

    /**
     * 加载控件信息
     * @param key
     * @return
     */
    private Map readControl(String key, String ext) throws Exception {
        // 获取需要读取的信息名
        String name = "/control/" + key + ".xml";
        try(InputStream in = getClass().getResourceAsStream(name)){
            Document doc = getDocument(in);
            // 获取root标签 获取该控件的配置信息
            Element rootElement = doc.getRootElement();

            // isv定制库
            if (ext != null){
                // The overlay name is the control Id plus _ext, e.g. Id "Text" and ext "esc" give
                // /control/Text_esc.xml; it is merged only when the control root's Ext attribute
                // contains ext.
                extModelParser(String.format("/control/" + key + "_%s.xml",ext), ext, rootElement);
            }

            // 解析基础信息
            Map control = elementAttributeToObj(rootElement,key);

            // 加载默认/接收数据
            loadExtProp(control, rootElement, key);

            // 加载属性
            Element propertiesEl = rootElement.element("Properties");
            List properties = new ArrayList();
            // The control resource has to contain a Properties element; its tag name becomes the
            // key of the group list.
            control.put(propertiesEl.getName(), properties);

            // 获取分组
            Iterator<Element> groupIterator = propertiesEl.elementIterator();
            while (groupIterator.hasNext()){
                // 获取分组对象
                Element groupEl = groupIterator.next();
                // Each group map starts from the group's own attributes; children other than Nodes
                // are added under their tag names, and the Nodes key is written last with the
                // collected properties.
                Map groupNode = elementAttributeToObj(groupEl, key);

                List<Element> elements = groupEl.elements();
                List propNodes = new ArrayList();

                for (Element groupChildEl : elements){
                    // 遍历属性
                    if ("Nodes".equals(groupChildEl.getName())){

                        // Several Nodes children in one group all append to the same list, in
                        // document order.
                        Iterator<Element> iterator = groupChildEl.elementIterator();
                        while (iterator.hasNext()){
                            // 获取属性对象
                            Element propEl = iterator.next();
                            if ("InheritProperty".equals(propEl.getName())){
                                // The facades receive the whole filtered inherited list and may
                                // change it in place before its entries are appended.
                                List<Map> inheritProperties = getInheritProperties(propEl, key, ext);
                                getControlModelFacades().forEach(facade -> facade.beforeAddProps(inheritProperties));
                                propNodes.addAll(inheritProperties);
                            }else{
                                Map property = elementToObject(propEl, key);
                                getControlModelFacades().forEach(facade -> facade.beforeAddProp(property));
                                // A property that a facade has emptied is dropped rather than
                                // added.
                                if (property != null && !property.isEmpty())
                                    propNodes.add(property);
                            }
                        }
                    }else {
                        Object obj = getElementData(groupChildEl, key);
                        groupNode.put(groupChildEl.getName(), obj);
                    }
                }

                groupNode.put("Nodes",propNodes);
                properties.add(groupNode);
            }
            return control;
        }
    }

    /**
     * 加载默认/接收默认值
     * 目前仅针对control特殊处理，公共属性还不支持
     * @param control
     * @param rootElement
     * @param modelType
     */
    private void loadExtProp(Map control, Element rootElement, String modelType) {
        Element extPropEl = rootElement.element("Default");
        // Default and Accept are each optional; a missing one leaves no key in the control map.
        if (extPropEl !=null )control.put("Default",getElementData(extPropEl,modelType));
        extPropEl = rootElement.element("Accept");
        if (extPropEl !=null )control.put("Accept",getElementData(extPropEl,modelType));
    }

    /**
     * 获取继承的公共属性
     * @param propEl
     * @return
     */
    private List<Map> getInheritProperties(Element propEl, String modelType, String ext) throws Exception {
        // Ref names the common property group; readCommonProp returns a fresh copy, so the
        // removals and merges below leave the cache unchanged.
        String ref = propEl.attributeValue("Ref");
        // 获取公共属性
        List<Map> inheritProperties = readCommonProp(ref, ext);

        // 属性处理
        List<Element> modifyList = propEl.elements("ModifyProperty");

        Map<Object, Map> modifyMap = null;
        if (modifyList != null && modifyList.size() > 0){
            modifyMap = new HashMap<>(4);
            for (Element element : modifyList) {
                Map map = elementToObject(element, modelType);
                // ModifyProperty entries are keyed by their Id; a later entry with the same Id
                // replaces an earlier one.
                modifyMap.put(map.get("Id"), map);
            }
        }
        Element remove = propEl.element("Remove");
        Element use = propEl.element("Use");
        JSONArray removeProps = null;
        JSONArray useProps = null;
        // Remove, a JSON array of Ids to drop, takes precedence; Use, a JSON array of Ids to keep,
        // is read only when Remove is absent.
        if (remove != null){
            String text = remove.getText();
            removeProps = JSONArray.parseArray(text);
        } else if (use != null){
            String text = use.getText();
            useProps = JSONArray.parseArray(text);
        }

        Iterator<Map> iterator = inheritProperties.iterator();
        while (iterator.hasNext()){
            Map next = iterator.next();
            Object id = next.get("Id");

            // Dropped entries are never patched; e.g. inherited Ids A, B and C with Remove ["A"]
            // and a ModifyProperty for B leave B merged and C untouched, while Use ["B"] instead
            // would keep only B.
            if (removeProps != null && removeProps.contains(id)){
                iterator.remove();
            } else if (useProps != null && !useProps.contains(id)){
                iterator.remove();
            } else if( modifyMap != null){
                Map map = modifyMap.get(id);
                if (map != null){
                    // putAll overwrites inherited keys with everything converted from the
                    // ModifyProperty element, both its attributes and its child values.
                    next.putAll(map);
                }
            }
        }

        return inheritProperties;
    }
}
