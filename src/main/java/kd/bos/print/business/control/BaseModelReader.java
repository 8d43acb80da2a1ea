/*
 * Reads print-model XML resources from the classpath and turns them into nested maps and lists.
 * Subclasses override read and call getDocument to parse a resource, extModelParser to merge an
 * extension overlay file into the parsed tree, and elementToObject, elementAttributeToObj or
 * getElementData to convert elements, with listed attributes localized through ResManager.
 * readCommonProp loads common property groups into a static cache shared by all instances, keyed
 * by language, group and extension, and hands each caller its own copy. The overlay has to be
 * applied before conversion, because conversion reads the tree as the overlay left it.
 */
package kd.bos.print.business.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public abstract class BaseModelReader {
    /**
     * Created lazily by getSaxReader and reused for every parse done by this instance.
     */
    private SAXReader saxReader;//SAXReader sax 解析工具

    /**
     * Shared by all readers; each key is language + group Id + ext (a null ext becomes the text
     * "null"), and each value is that group's converted property list.
     */
    private static Map<String, List<Map>> propertiesCache = new ConcurrentHashMap<>();

    private SAXReader getSaxReader(){
        if(saxReader == null){
            saxReader = new SAXReader();
            try {
                // Turns off DOCTYPE declarations and external entities before first use; if the
                // parser rejects a feature, the exception is swallowed and the reader is still
                // returned with whatever features were already set.
                saxReader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
                saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            }catch (SAXException e){
                //ignore
            }
        }
        return saxReader;
    }

    /**
     * 处理逻辑
     */
    protected Object read(Element element) throws Exception {
        // Default for readers without a conversion; PrintControlReader overrides both forms and
        // sends the one-argument form to the two-argument one with a null ext.
        return null;
    }

    protected Object read(Element element,String ext) throws Exception {
        return null;
    }

    /**
     * 获取扩展包内的附加模型xml信息
     * ext 是当前需要处理的类型
     * rootElement 是需要处理的元素节点
     * @throws IOException
     * @throws DocumentException
     */
    protected final void extModelParser(String extFileName,String ext, Element rootElement) throws IOException, DocumentException {
        // Runs only when the element's Ext attribute contains ext as a substring, e.g. an Ext
        // value "esc;up" matches ext "esc"; the overlay resource is parsed and its Action elements
        // change rootElement in place.
        if (rootElement.attribute("Ext") != null && rootElement.attributeValue("Ext").contains(ext)){
            try(InputStream extIn = getClass().getResourceAsStream(extFileName)){
                extActionExe(rootElement, getDocument(extIn).getRootElement());
            }
        }
    }

    /**
     * 扩展isv属性解析
     * 数据以root为容器进行修改
     * 递归extEle为了找到类节点Action，并执行修改操作
     */
    @SuppressWarnings("unchecked")
    private void extActionExe(Element root, Element extEle) {
        // The recursion walks the overlay tree depth first until it reaches an Action element;
        // each Action is applied to the base tree, and its children are not descended into.
        if (extEle == null){
            return;
        }
        if ("Action".equals(extEle.getName())){
            String cmd = extEle.attribute("Cmd").getValue();

            // 获取实际执行的位置
            Deque<Element> groupDeque = new LinkedList<>();

            // Ancestors are pushed from the Action's parent up to the overlay root, so popping
            // returns them outermost first; e.g. Root > Properties > Group > Action pops Root,
            // then Properties, then Group.
            Element cur = extEle.getParent();
            while (cur != null){
                groupDeque.push(cur);
                cur = cur.getParent();
            }

            while (!groupDeque.isEmpty()){
                Element pop = groupDeque.pop();
                // Each ancestor's name is looked up among the current container's children: one
                // match descends into it, several matches descend into the one with the same Id,
                // and no match leaves the container where it is.
                List<Element> elements = root.elements(pop.getName());
                if (elements.size() > 1){
                    // 多相同的

                    String id = pop.attribute("Id").getValue();
                    // Here the overlay ancestor and every same-named base sibling must carry an Id
                    // attribute.
                    Optional<Element> idOp = elements.stream().filter(f -> id.equals(f.attribute("Id").getValue())).findFirst();
                    if (!idOp.isPresent()){
                        // 没有Id匹配的节点，不切换容器
                        continue;
                    }
                    root = idOp.get();

                } else if (elements.size() == 1){
                    // 单唯一的
                    root = elements.get(0);
                }
            }

            // Add detaches every child of the Action and appends it to the resolved container, so
            // those children leave the overlay document.
            if ("Add".equals(cmd)){
                // 则以root为容器进行新增使用
                List<Element> eles = extEle.elements();
                for (Element extChildEle : eles) {
                    root.add(extChildEle.detach());
                }
            } else {

                // Modify and Delete act on the first child of the container whose Id equals the
                // Action's Id, and every child scanned must have an Id attribute; any other Cmd
                // value finds the match and changes nothing.
                Iterator iterator = root.elements().iterator();
                while (iterator.hasNext()){
                    Element ele = (Element) iterator.next();
                    String id = ele.attribute("Id").getValue();
                    if (id.equals(extEle.attribute("Id").getValue())){
                        if ("Modify".equals(cmd)){
                            String target = extEle.attribute("Target").getValue();
                            // Target lists child tag names separated by colons, e.g.
                            // "Name:Default"; for each name, the old child is removed and the
                            // Action's child of that name is moved in and appended at the end.
                            String[] targetLabels = target.split(":");
                            for (String targetLabel : targetLabels) {
                                Element modifyEle = extEle.element(targetLabel);
                                ele.remove(ele.element(targetLabel));
                                ele.add(modifyEle.detach());
                            }
                        } else if ("Delete".equals(cmd)){
                            root.remove(ele);
                        }
                        // Ends this Action after the first Id match, so later children with the
                        // same Id are untouched.
                        return ;
                    }
                }
            }
            // 如果为叶子结点，执行操作完成，结束递归
            return;
        }
        for (Element extChildEle : extEle.elements()) {
            extActionExe(root, extChildEle);
        }
    }

    /**
     * 获取xml document对象
     * @param in
     * @return
     * @throws DocumentException
     */
    protected Document getDocument(InputStream in) throws DocumentException {
        SAXReader reader = getSaxReader();
        return reader.read(in);
    }


    /**
     * 先解析属性，再解析
     * 多语本地化要处理
     * 定制化处理方式可以和多语分开，
     * 先定制化后多语，这样定制化字段可以不用加入多语xml处理
     * @param element
     * @param modelType 是用来多语定位资源的）
     * @return
     */
    protected Map elementToObject(Element element,String modelType){
        // Child tags are added after attributes, so a child element overrides an attribute of the
        // same name.
        Map obj = elementAttributeToObj(element,modelType);obj.putAll(elementTagToObj(element,modelType));
        return obj;
    }


    /**
     * 将节点属性转换为对象
     * @param categoryEl
     * @param modelType
     * @return
     */
    protected Map elementAttributeToObj(Element categoryEl,String modelType){
        List<Attribute> attributes = categoryEl.attributes();
        Map node = new HashMap(attributes.size());
        //多语处理，需要本地化的key用；进行分割
        Attribute langAttr = categoryEl.attribute("Lang");
        String[] language = null;
        if(langAttr != null && langAttr.getValue()!=null){
            //存在需要本地化的属性
            language = langAttr.getValue().split(";");
        }
        // The Id value becomes the prefix of the resource keys of localized attributes; with no Id
        // the prefix stays empty and keys start with "_".
        String prefix="";//采用id进行定位
        Attribute idAttr = categoryEl.attribute("Id");
        if(idAttr != null && idAttr.getValue()!=null){
            prefix = idAttr.getValue();
        }
        for (Attribute attribute : attributes) {
            String key = attribute.getName();
            String value = attribute.getValue();
            //key为Lang是多语描述，暂时特殊处理
            if("Desc".equals(key) ||"Lang".equals(key)||"LangConvert".equals(key) ){
                //此处不加入属性
                continue;
            }
            // Literal "true"/"false" become Booleans and are never localized; other values whose
            // attribute is listed in Lang are resolved by ResManager with key Id_attribute in
            // group bos-print-<modelType>, e.g. Id "width", attribute "Name" and modelType
            // "CommonProperties" give key "width_Name"; all other values stay as text.
            if("true".equals(value) || "false".equals(value)){
                node.put(key,Boolean.parseBoolean(value));
            } else {
                // 多语
                if (language != null && ArrayUtils.contains(language,key)){
                    //命中多语，本地化
                    node.put(key,ResManager.loadKDString(value, prefix+"_"+key,
                            "bos-print-"+modelType, new Object[0]));
                 }else{
                    node.put(key, value);
                }
            }
        }
        return node;
    }

    /**
     * 解析节点标签名称对应的值
     * @param categoryEl
     * @param modelType
     * @return
     */
    protected Map elementTagToObj(Element categoryEl,String modelType){
        Map node = new HashMap();
        Iterator<Element> iterator = categoryEl.elementIterator();
        while (iterator.hasNext()) {
            Element next = iterator.next();
            // Keys are child tag names, so when a tag repeats, only the value of the last such
            // child is kept.
            node.put(next.getName(), getElementData(next,modelType));
        }

        return node;
    }

    /**
     * 获取节点的值
     * @param element
     * @param modelType
     * @return
     */
    protected Object getElementData(Element element, String modelType){
        // 处理数据
        String dataType = element.attributeValue("DataType");
        // DataType picks how the text is read: Function runs the method named by the Method
        // attribute through DesignModelFunction, Array and JSON parse the text with fastjson, and
        // anything else, including a missing DataType, keeps the raw text; every case except
        // Function goes through PrintModelLangUtil.convert with the element and modelType.
        if ("Function".equals(dataType)){
            String method = element.attributeValue("Method");
            return DesignModelFunction.executeMethod(method);
        }else if ("Array".equals(dataType)){
            JSONArray jsonArray = (JSONArray)JSONArray.parse(element.getText());
            return PrintModelLangUtil.convert(jsonArray,element,modelType);
        }else if("JSON".equals(dataType)){
            JSONObject jsonObject = JSONObject.parseObject(element.getText());
            return PrintModelLangUtil.convert(jsonObject,element,modelType);
        }
        return PrintModelLangUtil.convert(element.getText(),element,modelType);
    }

    /**
     * 读取公共属性
     * @param key
     * @return
     * @throws Exception
     * 公共属性缓存以 语言 + Id + ext 为key，避免语言、ext不同时读取到错误的属性
     */
    protected List<Map> readCommonProp(String key,String ext) throws Exception {
        String lang = RequestContext.get().getLang().toString();
        // E.g. language "zh_CN", key "Font" and ext "esc" give "zh_CNFontesc"; a null ext gives
        // "zh_CNFontnull".
        String cacheKey = lang + key + ext;
        List<Map> properties = propertiesCache.get(cacheKey);

        // A miss parses the whole common-properties resource and caches every group at once, so
        // later keys for the same language and ext are hits.
        if(properties == null){
            try(InputStream in = getClass().getResourceAsStream("/control/CommonProperties.xml")) {
                SAXReader reader = this.getSaxReader();
                Document doc = reader.read(in);

                // 获取根标签
                Element rootElement = doc.getRootElement();

                // isv定制库
                if (ext != null){
                    // The overlay is merged before the groups are converted, so the cached lists
                    // already include the extension's changes.
                    extModelParser(String.format("/control/CommonProperties_%s.xml",ext), ext, rootElement);
                }

                Iterator<Element> iterator = rootElement.elementIterator();
                while (iterator.hasNext()) {

                    // 公共属性分组
                    Element propertiesEl = iterator.next();

                    List<Map> propertyList = new ArrayList<>(10);

                    // 获取属性列表
                    List<Element> elements = propertiesEl.elements();

                    for (Element element : elements) {
                        Map property = elementToObject(element, "CommonProperties");
                        propertyList.add(property);
                    }
                    // Each group is cached under its own Id attribute; cacheKey is read again
                    // afterwards, and a key that matches no group is still null after the load.
                    propertiesCache.put(lang + propertiesEl.attributeValue("Id") + ext,propertyList);
                }
            }
            properties = propertiesCache.get(cacheKey);
        }
        // 深拷贝，防止外层改变公共属性而改变内存数据
        List<Map> copyList = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(properties), List.class);
        // Callers get this copy; getInheritProperties removes and merges entries on it, and the
        // JSON round trip keeps those edits out of the cached lists.
        return copyList;
    }

}
