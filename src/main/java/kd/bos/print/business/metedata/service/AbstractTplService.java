package kd.bos.print.business.metedata.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.print.api.metedata.LocaleValue;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.designer.OpResult;
import kd.bos.print.business.designer.datasource.PrintDataSourceUtil;
import kd.bos.print.business.designer.plugin.NumberCheckUtils;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;

/**
 * Storage of one kind of template: a main row holding the design data (one JSON document, texts of
 * several languages as locale objects) and one row per language holding the name and the texts of
 * that language (JSON of text path to text). On reading, the language rows' texts are put into the
 * design data, so a language added later (an imported language file) is shown.
 */
public abstract class AbstractTplService {

    private static final String PROJECT_NAME = "bos-print-business";

    private static final String COLUMNS = "fid,fnumber,fname,fdata,fstatus,fenable,fbiztype,fisv,fcreatorid,"
            + "fcreatetime,fmodifierid,fmodifytime,fversion,fmodify_v";

    /** Main table of the templates. */
    protected abstract String getTableName();

    /** Language table of the templates. */
    protected abstract String getLocaleTableName();

    /** Columns of the main table beyond the common ones. */
    protected abstract String[] getOwnColumns();

    protected abstract AbstractDesignMetadata newDesignMeta();

    protected abstract AbstractDesignMetadataL newDesignMetaL();

    /** Values of getOwnColumns, in that order. */
    protected abstract Object[] getOwnValues(AbstractDesignMetadata meta);

    /** Reads getOwnColumns from the row; they follow the common columns. */
    protected abstract void readOwnValues(AbstractDesignMetadata meta, ResultSet rs, int index) throws SQLException;

    /**
     * The stored template, with its name in every language; null for an unknown id.
     */
    public AbstractDesignMetadata getDesignMeta(String tplId) {
        if (StringUtils.isBlank(tplId)) {
            return null;
        }
        String sql = "select " + COLUMNS + "," + String.join(",", getOwnColumns()) + " from " + getTableName()
                + " where fid = ?";
        AbstractDesignMetadata meta = DB.query(DBRoute.basedata, sql, new Object[]{tplId}, rs -> {
            if (!rs.next()) {
                return null;
            }
            AbstractDesignMetadata m = newDesignMeta();
            m.setId(rs.getString(1));
            m.setNumber(rs.getString(2));
            m.setName(rs.getString(3));
            m.setData(rs.getString(4));
            m.setStatus(rs.getString(5));
            m.setEnable(rs.getString(6));
            m.setBizType(rs.getString(7));
            m.setIsv(rs.getString(8));
            m.setCreator(rs.getLong(9));
            m.setCreatetime(rs.getTimestamp(10));
            m.setModifier(rs.getLong(11));
            m.setModifytime(rs.getTimestamp(12));
            m.setVersion(rs.getString(13));
            String modifyVersion = rs.getString(14);
            m.setModifyVersion(StringUtils.isBlank(modifyVersion) ? 0L : Long.parseLong(modifyVersion.trim()));
            readOwnValues(m, rs, 15);
            return m;
        });
        if (meta != null) {
            LocaleValue<String> names = new LocaleValue<>();
            for (Object row : getDesignMetaL(tplId)) {
                AbstractDesignMetadataL metaL = (AbstractDesignMetadataL) row;
                if (metaL.getName() != null) {
                    names.put(metaL.getLocaleId(), metaL.getName());
                }
            }
            meta.setlName(names);
        }
        return meta;
    }

    /**
     * The language rows of a template, each an AbstractDesignMetadataL.
     */
    public Object[] getDesignMetaL(String tplId) {
        String sql = "select fpkid,fid,flocaleid,fname,fdata from " + getLocaleTableName() + " where fid = ?";
        List<AbstractDesignMetadataL> rows = DB.query(DBRoute.basedata, sql, new Object[]{tplId}, rs -> {
            List<AbstractDesignMetadataL> list = new ArrayList<>(2);
            while (rs.next()) {
                AbstractDesignMetadataL metaL = newDesignMetaL();
                metaL.setPkId(rs.getString(1));
                metaL.setId(rs.getString(2));
                metaL.setLocaleId(rs.getString(3));
                metaL.setName(rs.getString(4));
                metaL.setData(rs.getString(5));
                list.add(metaL);
            }
            return list;
        });
        return rows.toArray();
    }

    /**
     * The language rows to save with a template: one per language of its name, of its design data
     * and of localValueMap (language to texts taken over from another template, may be null). The
     * texts of the design data win over those taken over.
     */
    public Object[] getDesignMetaL(AbstractDesignMetadata meta, Map<String, String> localValueMap) {
        Set<String> locales = new LinkedHashSet<>();
        if (meta.getlName() != null) {
            locales.addAll(meta.getlName().keySet());
        }
        if (localValueMap != null) {
            locales.addAll(localValueMap.keySet());
        }
        locales.addAll(PrintMetadataUtil.getLocales(meta.getData()));
        List<AbstractDesignMetadataL> rows = new ArrayList<>(locales.size());
        for (String locale : locales) {
            Map<String, String> texts = new LinkedHashMap<>();
            if (localValueMap != null && StringUtils.isNotBlank(localValueMap.get(locale))) {
                texts.putAll(JSON.parseObject(localValueMap.get(locale), LinkedHashMap.class, Feature.OrderedField));
            }
            texts.putAll(PrintMetadataUtil.getLocaleTexts(meta.getData(), locale));
            AbstractDesignMetadataL metaL = newDesignMetaL();
            metaL.setId(meta.getId());
            metaL.setLocaleId(locale);
            metaL.setName(meta.getlName() == null ? null : meta.getlName().get(locale));
            metaL.setData(JSON.toJSONString(texts));
            rows.add(metaL);
        }
        return rows.toArray();
    }

    /**
     * Writes the template's main row and replaces its language rows.
     */
    public void save(AbstractDesignMetadata meta, Object[] metaL) {
        String[] ownColumns = getOwnColumns();
        String sql = "insert into " + getTableName() + "(" + COLUMNS + "," + String.join(",", ownColumns) + ") values(?"
                + String.join("", Collections.nCopies(13 + ownColumns.length, ",?")) + ")";
        List<Object> params = new ArrayList<>(Arrays.asList(meta.getId(), meta.getNumber(), meta.getName(), meta.getData(),
                meta.getStatus(), meta.getEnable(), meta.getBizType(), meta.getIsv(), meta.getCreator(), meta.getCreatetime(),
                meta.getModifier(), meta.getModifytime(), meta.getVersion(), String.valueOf(meta.getModifyVersion())));
        params.addAll(Arrays.asList(getOwnValues(meta)));
        List<Object[]> rows = new ArrayList<>();
        for (Object row : metaL == null ? new Object[0] : metaL) {
            AbstractDesignMetadataL l = (AbstractDesignMetadataL) row;
            String pkId = StringUtils.isBlank(l.getPkId()) ? DB.genStringId(getLocaleTableName()) : l.getPkId();
            rows.add(new Object[]{pkId, meta.getId(), l.getLocaleId(), l.getName(), l.getData()});
        }
        try (TXHandle tx = TX.required()) {
            try {
                DB.execute(DBRoute.basedata, "delete from " + getTableName() + " where fid = ?", meta.getId());
                DB.execute(DBRoute.basedata, sql, params.toArray());
                DB.execute(DBRoute.basedata, "delete from " + getLocaleTableName() + " where fid = ?", meta.getId());
                if (!rows.isEmpty()) {
                    DB.executeBatch(DBRoute.basedata, "insert into " + getLocaleTableName()
                            + "(fpkid,fid,flocaleid,fname,fdata) values(?,?,?,?,?)", rows);
                }
                afterSave(meta);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /** Runs in save's transaction after the rows are written. */
    protected void afterSave(AbstractDesignMetadata meta) {
    }

    /**
     * The template's metadata: its design data with the texts of its language rows.
     */
    public PrintMetadata getPrintMetadata(AbstractDesignMetadata meta) {
        String data = meta.getData();
        if (StringUtils.isBlank(data)) {
            return null;
        }
        for (Object row : getDesignMetaL(meta.getId())) {
            AbstractDesignMetadataL metaL = (AbstractDesignMetadataL) row;
            if (StringUtils.isNotBlank(metaL.getData()) && StringUtils.isNotBlank(metaL.getLocaleId())) {
                data = PrintMetadataUtil.setLocaleTexts(data, metaL.getLocaleId(),
                        JSON.parseObject(metaL.getData(), LinkedHashMap.class, Feature.OrderedField));
            }
        }
        PrintMetadata metadata = PrintMetadataUtil.parseMetadata(data);
        metadata.setId(meta.getId());
        metadata.setKey(meta.getNumber());
        return metadata;
    }

    /**
     * The stored metadata of a template, null for an unknown id.
     */
    public PrintMetadata getMetadata(String tplId) {
        AbstractDesignMetadata meta = getDesignMeta(tplId);
        return meta == null ? null : getPrintMetadata(meta);
    }

    /** A template preset by the platform, which may not be changed. */
    public boolean isSysTemplate(AbstractDesignMetadata meta) {
        return false;
    }

    /**
     * Checks the designer's content before it is saved: a paper with a valid number and a name.
     * "success" is "false" with a "message" to refuse.
     */
    public Map beforeSave(Map<String, Object> content) {
        Map<String, Object> result = new HashMap<>(2);
        Map paper = (Map) content.get("paper");
        String message = null;
        if (paper == null) {
            message = ResManager.loadKDString("模板数据不完整，缺少纸张信息。", "AbstractTplService_0", PROJECT_NAME);
        } else if (paper.get("name") == null || StringUtils.isBlank(paper.get("name").toString())) {
            message = ResManager.loadKDString("模板名称不能为空。", "AbstractTplService_1", PROJECT_NAME);
        } else {
            Tuple<Boolean, String> check = NumberCheckUtils.validate((String) paper.get("key"));
            if (!check.item1) {
                message = check.item2;
            }
        }
        result.put("success", message == null ? "true" : "false");
        result.put("message", message);
        return result;
    }

    /**
     * Saves the designer's content, whose texts are in lang. The texts are merged into the texts of
     * all languages (localeValueMapJson, path to LocaleValue, as toDesignerMetadata gave them); the
     * template's number and name follow its paper.
     */
    public PrintTplObj updatePrintMeta(Map<String, Object> content, String localeValueMapJson, String lang) {
        Map<String, LocaleValue> localeValueMap = new LinkedHashMap<>();
        if (StringUtils.isNotBlank(localeValueMapJson)) {
            Map<String, Object> cached = JSON.parseObject(localeValueMapJson, Feature.OrderedField);
            cached.forEach((path, texts) -> localeValueMap.put(path, PrintMetadataUtil.toLocaleValue(texts, lang)));
        }
        PrintMetadataUtil.mergeLocaleTexts(content, localeValueMap, lang);
        Map paper = (Map) content.get("paper");
        Object id = content.get("id") != null ? content.get("id") : paper.get("id");
        AbstractDesignMetadata meta = getDesignMeta(id == null ? null : id.toString());
        if (meta == null) {
            throw new KDBizException(ResManager.loadKDString("模板不存在或已被删除。",
                    "AbstractTplService_2", PROJECT_NAME));
        }
        Map<String, Object> data = StringUtils.isBlank(meta.getData()) ? new LinkedHashMap<>()
                : JSON.parseObject(meta.getData(), Feature.OrderedField);
        for (String key : new String[]{"paper", "pages", "refDs", "customDs", "plugins", "stplId", "wfParam"}) {
            if (content.containsKey(key)) {
                data.put(key, content.get(key));
            }
        }
        String number = (String) paper.get("key");
        LocaleValue<String> name = PrintMetadataUtil.toLocaleValue(paper.get("name"), lang);
        data.put("key", number);
        data.put("name", name);
        long now = System.currentTimeMillis();
        meta.setNumber(number);
        meta.setName(name.getOrDefault(lang, name.getDefaultValue()));
        meta.setlName(name);
        meta.setData(JSON.toJSONString(data, SerializerFeature.DisableCircularReferenceDetect));
        meta.setModifier(RequestContext.get().getCurrUserId());
        meta.setModifytime(new Date(now));
        meta.setModifyVersion(now);
        beforeUpdate(meta, data);
        save(meta, getDesignMetaL(meta, null));
        return new PrintTplObj(localeValueMap, getPrintMetadata(meta));
    }

    /** Lets a kind of template take more of the saved design data into its row. */
    protected void beforeUpdate(AbstractDesignMetadata meta, Map<String, Object> data) {
    }

    /**
     * URL of a preview of the metadata in lang.
     */
    public String getPreviewUrl(PrintMetadata metadata, String lang) {
        return BosPrintBusinessServiceImpl.preview(metadata, lang);
    }

    /**
     * The designer's data sources: system fields and the bound form, the related forms and the
     * custom sources; failures are collected in opResult.
     */
    public List loadDataSource(String entityId, List<Map> refList, List<Map> customList, OpResult opResult) {
        return PrintDataSourceUtil.loadDataSource(entityId, refList, customList, opResult);
    }
}
