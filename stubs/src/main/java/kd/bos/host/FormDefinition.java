// Stand-in for the platform: a form's definition, read from classpath form/<formId>.xml (plugins, model fields, controls).
package kd.bos.host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormConfig;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * <pre>
 * &lt;form id="..." entity="..." type="form|list|treelist|bill" caption="..." listEntity="..." numberField="..."&gt;
 *   &lt;plugin class="..."/&gt;
 *   &lt;field name="..." type="text|localetext|long|int|decimal|boolean|date|datetime|basedata|combo|attachment" entity="..."&gt;&lt;item value="" name=""/&gt;&lt;/field&gt;
 *   &lt;entry name="..."&gt; fields &lt;/entry&gt;
 *   &lt;control key="..." class="..." visible="false"&gt; child controls of a container &lt;/control&gt;
 *   &lt;operation key="..." name="..."/&gt;
 * &lt;/form&gt;
 * </pre>
 * A control marked visible="false" starts hidden. An id without a file gives an empty definition (no
 * plugins, fields or controls).
 */
public class FormDefinition {

    private static final Map<String, FormDefinition> CACHE = new ConcurrentHashMap<>();

    private final FormConfig config = new FormConfig();

    private final Element root;

    private MainEntityType entityType;

    private FormDefinition(String formId, Element root) {
        this.root = root;
        config.setFormId(formId);
        config.setEntityTypeId(formId);
        config.setType("form");
        if (root != null) {
            if (root.attributeValue("entity") != null) {
                config.setEntityTypeId(root.attributeValue("entity"));
            }
            if (root.attributeValue("type") != null) {
                config.setType(root.attributeValue("type"));
            }
            if (root.attributeValue("caption") != null) {
                config.setCaption(new LocaleString(root.attributeValue("caption")));
            }
            for (Element plugin : root.elements("plugin")) {
                config.getPlugins().add(plugin.attributeValue("class"));
            }
        }
    }

    public static FormDefinition get(String formId) {
        return CACHE.computeIfAbsent(formId, FormDefinition::load);
    }

    /** An empty definition of the form, as for an id without a file. */
    public static FormDefinition undescribed(String formId) {
        return new FormDefinition(formId, null);
    }

    private static FormDefinition load(String formId) {
        try (InputStream in = FormDefinition.class.getClassLoader().getResourceAsStream("form/" + formId + ".xml")) {
            if (in == null) {
                return new FormDefinition(formId, null);
            }
            Document doc = new SAXReader().read(in);
            return new FormDefinition(formId, doc.getRootElement());
        } catch (java.io.IOException | DocumentException e) {
            throw new IllegalStateException("form/" + formId + ".xml", e);
        }
    }

    public FormConfig getConfig() {
        return config;
    }

    /** The entity a list form lists (attribute listEntity); null if not set. */
    public String getListEntity() {
        return root == null ? null : root.attributeValue("listEntity");
    }

    /** The list column that holds a row's number (attribute numberField); null if not set. */
    public String getNumberField() {
        return root == null ? null : root.attributeValue("numberField");
    }

    /** The name of the form's operation with this key; null if the form has none. */
    public String getOperationName(String key) {
        if (root != null) {
            for (Element operation : root.elements("operation")) {
                if (key.equals(operation.attributeValue("key"))) {
                    return operation.attributeValue("name");
                }
            }
        }
        return null;
    }

    /** The type of the form's model, built from its fields and entries. */
    public synchronized MainEntityType getEntityType() {
        if (entityType == null) {
            MainEntityType type = new MainEntityType(config.getEntityTypeId());
            if (root != null) {
                addFields(type, root);
                for (Element entry : root.elements("entry")) {
                    EntryType entryType = new EntryType(entry.attributeValue("name"));
                    addFields(entryType, entry);
                    type.registerProperty(new EntryProp(entry.attributeValue("name"), entryType));
                }
            }
            entityType = type;
        }
        return entityType;
    }

    private static void addFields(DynamicObjectType type, Element parent) {
        for (Element field : parent.elements("field")) {
            EntityMetadataCache.registerField(type, field);
        }
    }

    /** New runtime controls of the form (containers hold their children). */
    public List<Control> createControls() {
        return root == null ? new ArrayList<>() : createControls(root);
    }

    /** Keys of the controls marked visible="false", which start hidden. */
    public List<String> getHiddenControls() {
        List<String> keys = new ArrayList<>();
        if (root != null) {
            addHiddenControls(root, keys);
        }
        return keys;
    }

    private static void addHiddenControls(Element parent, List<String> keys) {
        for (Element element : parent.elements("control")) {
            if ("false".equals(element.attributeValue("visible"))) {
                keys.add(element.attributeValue("key"));
            }
            addHiddenControls(element, keys);
        }
    }

    private static List<Control> createControls(Element parent) {
        List<Control> controls = new ArrayList<>();
        for (Element element : parent.elements("control")) {
            Control control;
            try {
                control = (Control) Class.forName(element.attributeValue("class")).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("control " + element.attributeValue("key"), e);
            }
            control.setKey(element.attributeValue("key"));
            if (control instanceof Container) {
                ((Container) control).getItems().addAll(createControls(element));
            }
            controls.add(control);
        }
        return controls;
    }
}
