// Stand-in for the platform: entity types built from the entity definitions entity/<name>.xml on the classpath.
package kd.bos.entity;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PrintCountProp;
import kd.bos.entity.property.PrintTimeProp;
import kd.bos.entity.property.PrintUserProp;
import kd.bos.entity.property.TextProp;

/**
 * 实体元数据缓存：首次使用时读取实体定义 entity/&lt;实体名&gt;.xml，按 kind 构建单据、基础资料、查询或普通实体类型。
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /** 实体类型；没有实体定义时抛出 OrmException。 */
    public static MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, key -> {
            Element root = read(key);
            String kind = root.attributeValue("kind");
            MainEntityType type = "bill".equals(kind) ? new BillEntityType(key)
                    : "basedata".equals(kind) ? new BasedataEntityType(key)
                    : "query".equals(kind) ? new QueryEntityType(key) : new MainEntityType(key);
            fill(type, root);
            return type;
        });
    }

    public static void removeDataEntityTypeLocalCache(String name) {
        TYPES.remove(name);
    }

    /** 基础资料字段所引用对象的类型：被引用实体的字段；实体属性 masterid 给出主档 id 属性名。 */
    public static RefEntityType buildRefEntityType(String name) {
        Element root = read(name);
        RefEntityType type = new RefEntityType(name);
        type.setMasteridPropName(root.attributeValue("masterid"));
        fill(type, root);
        return type;
    }

    private static Element read(String name) {
        URL url = resource(name);
        if (url == null) {
            throw new OrmException("实体" + name + "的元数据不存在");
        }
        return read(url);
    }

    private static Element read(URL url) {
        try {
            return new SAXReader().read(url).getRootElement();
        } catch (DocumentException e) {
            throw new OrmException(url + "无法读取：" + e.getMessage(), e);
        }
    }

    private static URL resource(String name) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return (loader != null ? loader : EntityMetadataCache.class.getClassLoader()).getResource("entity/" + name + ".xml");
    }

    /** 表、主键、字段和分录；基础资料字段另有存放被引用主键的 "&lt;字段&gt;_id" 属性。 */
    private static void fill(DynamicObjectType type, Element element) {
        type.setAlias(element.attributeValue("table"));
        if (element.attributeValue("displayName") != null) {
            type.setDisplayName(new LocaleString(element.attributeValue("displayName")));
        }
        PKFieldProp pk = new PKFieldProp(element.attributeValue("pk", "id"), pkClass(element));
        pk.setAlias(element.attributeValue("pkColumn", "fid"));
        type.registerProperty(pk);
        type.setPrimaryKey(pk);
        for (Element child : element.elements()) {
            if ("entry".equals(child.getName())) {
                EntryType entryType = new EntryType(child.attributeValue("name"));
                entryType.setParentColumn(child.attributeValue("parentColumn"));
                fill(entryType, child);
                EntryProp entry = new EntryProp(entryType.getName(), entryType);
                setDisplayName(entry, child);
                type.registerProperty(entry);
            } else {
                registerField(type, child);
            }
        }
    }

    /** 加入字段元素（name、column、type、entity、displayName、combo 的 item）的属性；基础资料字段另加存放被引用主键的 "&lt;字段&gt;_id" 属性（被引用实体没有定义时主键按原值保存）。 */
    public static void registerField(DynamicObjectType type, Element field) {
        DynamicProperty property = createField(field);
        property.setAlias(field.attributeValue("column"));
        setDisplayName(property, field);
        type.registerProperty(property);
        if (property instanceof BasedataProp) {
            URL ref = resource(((BasedataProp) property).getBaseEntityId());
            type.registerProperty(((BasedataProp) property).createRefIdProp(ref == null ? Object.class : pkClass(read(ref))));
        }
    }

    private static void setDisplayName(DynamicProperty property, Element element) {
        if (element.attributeValue("displayName") != null) {
            property.setDisplayName(new LocaleString(element.attributeValue("displayName")));
        }
    }

    private static Class<?> pkClass(Element element) {
        return "string".equals(element.attributeValue("pkType")) ? String.class : Long.class;
    }

    private static DynamicProperty createField(Element field) {
        String name = field.attributeValue("name");
        String entity = field.attributeValue("entity");
        switch (field.attributeValue("type", "text")) {
            case "localetext":
            case "mulilangtext":
                return new MuliLangTextProp(name);
            case "long":
                return new LongProp(name);
            case "int":
                return new IntegerProp(name);
            case "decimal":
                return new DecimalProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "date":
                return new DateProp(name);
            case "datetime":
                return new DateTimeProp(name);
            case "basedata":
                return new BasedataProp(name, entity);
            case "masterbasedata":
                return new MasterBasedataProp(name, entity);
            case "combo":
                ComboProp combo = new ComboProp(name);
                for (Element item : field.elements("item")) {
                    combo.getComboItems().add(new ValueMapItem(item.attributeValue("value"), new LocaleString(item.attributeValue("name"))));
                }
                return combo;
            case "attachment":
                return new AttachmentProp(name);
            case "picture":
                return new PictureProp(name);
            case "printcount":
                PrintCountProp printCount = new PrintCountProp(name);
                printCount.setRecordModel(field.attributeValue("recordModel"));
                return printCount;
            case "printuser":
                return new PrintUserProp(name, entity == null ? "bos_user" : entity);
            case "printtime":
                return new PrintTimeProp(name);
            default:
                return new TextProp(name);
        }
    }
}
