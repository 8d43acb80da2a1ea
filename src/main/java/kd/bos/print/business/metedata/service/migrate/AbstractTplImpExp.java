/*
 * Saves a template read from a file, shared by import and deploy. It builds design metadata from
 * the file object and asks isUpdateTplData whether to insert, update or skip. On a number clash it
 * renames the template and asks again. After filling the creator and modifier fields, it writes
 * the template, its resources and its language texts under one transaction. It also writes
 * language files, one XML per locale, by building the subclass's language class reflectively.
 */
package kd.bos.print.business.metedata.service.migrate;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.AbstractPrintBaseXml;
import kd.bos.print.business.metedata.service.AbstractTplService;

/**
 * 模板文件的保存：模板、资源及多语信息（导入与部署共用）
 */
public abstract class AbstractTplImpExp<T extends AbstractTplService, C extends AbstractPrintBaseXml>
        extends AbstractImpExp<T, C> {

    @Override
    public void deployFile(C tplMeta) {
        // Both public entries pass a fresh result map and discard it, so only callers of the
        // protected overload see isDuplicateNumber.
        saveTpl(new HashMap<>(2), tplMeta);
    }

    @Override
    public void saveTpl(C tplMeta) {
        saveTpl(new HashMap<>(2), tplMeta);
    }

    /**
     * 保存模板：版本未变化时跳过；编码已被其他模板占用时重新生成编码，并在结果中记录isDuplicateNumber
     */
    @Override
    protected void saveTpl(Map<String, Object> res, C tplMeta) {
        // 只有语言包而没有模板文件，不处理
        if (tplMeta.getNumber() == null) {
            return;
        }
        AbstractDesignMetadata meta = tplMeta.toDesignMetadata();
        Boolean isUpdate;
        try {
            // A null result skips the template; true means a stored template is updated and false
            // that a new one is inserted, as the loading of the old template below shows.
            isUpdate = isUpdateTplData(meta.getId(), meta.getNumber(), meta.getModifyVersion());
        } catch (KDBizException e) {
            // A KDBizException from the check is taken as a number clash. The template is
            // renumbered and checked once more, and an exception from that second check
            // propagates.
            renumber(meta);
            res.put("isDuplicateNumber", "true");
            isUpdate = isUpdateTplData(meta.getId(), meta.getNumber(), meta.getModifyVersion());
        }
        if (isUpdate == null) {
            return;
        }
        // On update the stored template is loaded first so fillRow can keep its creator and
        // creation time.
        fillRow(meta, isUpdate ? getTplService().getDesignMeta(meta.getId()) : null);
        // Template, resources and language texts are written under one transaction handle; a
        // runtime failure in any of them marks it for rollback and is rethrown.
        try (TXHandle tx = TX.required()) {
            try {
                getTplService().save(meta, getTplService().getDesignMetaL(meta, null));
                printBusinessService.saveTplResources(meta.getId(), tplMeta.getResources());
                saveTplMetaL(meta.getId(), tplMeta.getMetaLangList());
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    /**
     * 创建人、修改人及时间：更新时保留原模板的创建信息
     */
    protected void fillRow(AbstractDesignMetadata meta, AbstractDesignMetadata oldMeta) {
        long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // With no old template, the current user and time fill both the creator and modifier
        // fields; otherwise the creator fields come from the stored template.
        meta.setCreator(oldMeta == null ? userId : oldMeta.getCreator());
        meta.setCreatetime(oldMeta == null ? now : oldMeta.getCreatetime());
        meta.setModifier(userId);
        meta.setModifytime(now);
    }

    /**
     * 写出多语言文件（编码_语言.prtx）：语言包类按 (编码, 多语言元数据) 构造后编组为XML
     */
    @Override
    protected void writeMetadataL(String localPath, PrintMetadata metadata, AbstractDesignMetadataL metadataL)
            throws IOException, JAXBException {
        Object langXml;
        try {
            // Each language class needs a public constructor taking (String,
            // AbstractDesignMetadataL); if it has none, the reflective failure is rethrown as an
            // IllegalStateException.
            langXml = getLangTargetClass().getConstructor(String.class, AbstractDesignMetadataL.class)
                    .newInstance(metadata.getKey(), metadataL);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // For a template with key INV01 and locale zh_CN, the file is INV01_zh_CN.prtx under
        // localPath.
        JAXBContext.newInstance(getLangTargetClass()).createMarshaller().marshal(langXml,
                new File(localPath, metadata.getKey() + "_" + metadataL.getLocaleId() + ".prtx"));
    }

    /**
     * 重新生成编码（原编码加序号），模板数据中的编码同步修改
     */
    private void renumber(AbstractDesignMetadata meta) {
        String number;
        int i = 1;
        do {
            // Tries suffixes from _1 upward, querying the table once per try; for number A with
            // A_1 already taken, the result is A_2.
            number = meta.getNumber() + "_" + i++;
        } while (DB.query(DBRoute.basedata, "select fid from " + getTableName() + " where fnumber = ?",
                new Object[]{number}, rs -> rs.next()));
        // OrderedField keeps the JSON keys in their original order when the data is written back.
        JSONObject data = JSON.parseObject(meta.getData(), Feature.OrderedField);
        data.put("key", number);
        JSONObject paper = data.getJSONObject("paper");
        // The paper key is renamed only when a paper object exists, so the number column and the
        // keys inside the data stay equal.
        if (paper != null) {
            paper.put("key", number);
        }
        meta.setData(data.toJSONString());
        meta.setNumber(number);
    }
}
