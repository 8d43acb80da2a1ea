/*
 * Imports print templates from a zip stream and exports chosen templates as a zip download,
 * leaving storage, XML types and file writing to subclasses. doImport walks the zip entries. It
 * unmarshals and saves each xml entry at once. It collects prt template files and prtx language
 * files by template number through collectXmlObj, so a template and its translations are paired
 * whatever order they appear in, and saveTplWithLang then saves them together. doExport writes one
 * prt file per template plus its language files into a time-named work folder, zips that folder
 * with TplFileUtil, uploads the archive as a temporary URL and deletes the folder. isUpdateTplData
 * lets subclasses decide whether an imported template is new, an update, or unchanged.
 */
package kd.bos.print.business.metedata.service.migrate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.print.api.metedata.PrintMetadata;
import kd.bos.print.api.metedata.control.Control;
import kd.bos.print.api.metedata.control.Image;
import kd.bos.print.business.metedata.PrintMetadataUtil;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadata;
import kd.bos.print.business.metedata.bean.AbstractDesignMetadataL;
import kd.bos.print.business.metedata.bean.IPrintBaseXml;
import kd.bos.print.business.metedata.bean.PrintMetaLangXml;
import kd.bos.print.business.metedata.bean.TplResource;
import kd.bos.print.business.metedata.service.AbstractTplService;
import kd.bos.print.business.metedata.service.TplFileUtil;
import kd.bos.print.business.service.BosPrintBusinessServiceImpl;
import kd.bos.svc.util.print.PrintFileUtil;
import kd.bos.svc.util.print.UpdateLocalNameUtil;

/**
 * 导入导出相关操作抽象类
 **/
public abstract class AbstractImpExp<T extends AbstractTplService, C> {

    private static Log log = LogFactory.getLog(AbstractImpExp.class);
    /**
     * Project name passed to ResManager.loadKDString for every localized message in this class.
     */
    protected static final String PROJECT_NAME = "bos-print-business";

    protected BosPrintBusinessServiceImpl printBusinessService = new BosPrintBusinessServiceImpl();

    /**
     * 模板服务类
     */
    protected abstract T getTplService();

    /**
     * 基础路径
     *
     * @return
     */
    protected abstract String getBaseDir();

    /**
     * 获取对应模板的xml类类型
     *
     * @return
     */
    protected abstract Class<? extends IPrintBaseXml> getTargetClass();

    /**
     * 获取对应模板的xml语言包类型
     *
     * @return
     */
    protected abstract Class<?> getLangTargetClass();

    /**
     * 自定义模板元数据对外接口实体工具
     *
     * @param designMeta
     */
    protected abstract C createTargetObj(AbstractDesignMetadata designMeta, List<TplResource> resources);

    /**
     * 创建模板xml实例
     *
     * @return
     */
    protected abstract IPrintBaseXml newInstance();

    /**
     * 当前数据是否可以更新数据库信息
     * 按fid或number查到多条记录时，提示编码重复
     * 版本未变化时返回null
     * fid相同时可更新，fid不相同而number相同时提示编码重复
     * 不存在时返回false
     *
     * @param id
     * @param number
     * @param timestamp
     * @return
     */
    protected final Boolean isUpdateTplData(String id, String number, long timestamp) {
        // The table name comes from getTableName() through String.format, while id and number are
        // bound parameters. A row matches on either column, so the template's own row and another
        // row holding the same number can both come back.
        String sql = "select fid,fnumber,fmodify_v from %s where fid = ? or fnumber = ?";
        Object[] params =
                new Object[]{new SqlParameter("fid", Types.VARCHAR, id),
                        new SqlParameter("fnumber", Types.VARCHAR, number)};
        // Each row is stored as the strings [fid, fnumber, fmodify_v].
        List<String[]> resultList = new ArrayList<>(2);
        DB.query(DBRoute.basedata, String.format(sql, getTableName()), params, rs -> {
            while (rs.next()) {
                String row[] = new String[3];
                String fId = rs.getString(1);
                String fNumber = rs.getString(2);
                String fModifyVersion = rs.getString(3);
                row[0] = fId;
                row[1] = fNumber;
                row[2] = fModifyVersion;
                resultList.add(row);
            }
            return true;
        });

        // More than one row means the id and the number point at different records, which is
        // reported as a duplicate number.
        if (resultList.size() > 1) {
            throw new KDBizException(ResManager.loadKDString("模板编码已存在，请重新输入。", "NumberCheckUtils_3", PROJECT_NAME));
        } else if (resultList.size() == 1) {
            String[] result = resultList.get(0);
            long modifyVersionFromDB = 0L;
            try {
                // A null or non-numeric stored version counts as 0, so an incoming timestamp of 0
                // then reads as unchanged.
                modifyVersionFromDB = Long.parseLong(result[2]);
            } catch (NumberFormatException e) {
                // do nothing
            }
            if (timestamp == modifyVersionFromDB) {
                // 版本未变化，不做处理
                log.info(String.format(ResManager.loadKDString("模板版本未发生变化，number=%s。", "PrintTplImpExp_9", PROJECT_NAME), number));
                // null is a third result besides true and false; callers must test for it before
                // unboxing, or they get a NullPointerException.
                return null;
            }

            // A single row with a different version gives three cases. If fid and number both
            // match, the result is true (update). If fid differs, the number belongs to another
            // template and an exception is thrown. If the fid matches but the number is new, the
            // result is true, which renumbers the existing template.
            if (StringUtils.equals(id, result[0]) && StringUtils.equals(number, result[1])) {
                return true;
            } else if (!StringUtils.equals(id, result[0])) {
                throw new KDBizException(ResManager.loadKDString("模板编码已存在，请重新输入。", "NumberCheckUtils_3", PROJECT_NAME));
            } else if (!StringUtils.equals(number, result[1])) {
                return true;
            } else {
                return false;
            }

        } else {
            // No row has this fid or this number, so false marks the template as new.
            return false;
        }
    }

    /**
     * 处理模板附件
     *
     * @param tplMeta 模板meta信息，包含附件信息
     */
    public abstract void deployFile(C tplMeta);

    /**
     * 保存模板信息，子类重写，如需重写过程中需要其他参数，请调用重载函数
     *
     * @param tplMeta   模板meta信息
     */
    public abstract void saveTpl(C tplMeta);

    /**
     * 带导入结果的保存模板，默认空实现，由子类重写
     * @param res
     * @param tplMeta
     */
    protected void saveTpl(Map<String, Object> res, C tplMeta) {

    }

    /**
     * 保存模板多语信息
     */
    protected void saveTplMetaL(String tplId, List<PrintMetaLangXml> metaLangList) {
        if (metaLangList == null){
            return;
        }
        // Both maps are keyed by language id; a later entry with the same language id overwrites
        // an earlier one.
        Map<String, String> localName = new HashMap<>(8);
        Map<String, String> localValue = new HashMap<>(8);

        String id = null;
        for (PrintMetaLangXml langXml : metaLangList) {
            id = langXml.getId();
            localName.put(langXml.getLocalId(), langXml.getName());
            localValue.put(langXml.getLocalId(), langXml.getData());
        }
        // A non-blank tplId wins; otherwise the id of the last language entry is used. With an
        // empty list and a blank tplId, nothing is written.
        id = StringUtils.isNotBlank(tplId) ? tplId : id;
        if (id != null) {
            UpdateLocalNameUtil.updateLocaleData(id, Types.VARCHAR, localName, localValue, getMetaTableName());
        }
    }

    public void saveTplMeteL(PrintMetaLangXml metaLangXml){
        if (metaLangXml == null){
            return;
        }
        // Writes one language variant, keyed by the id the entry carries itself.
        UpdateLocalNameUtil.updateLocaleData(metaLangXml.getId(), Types.VARCHAR,
                Collections.singletonMap(metaLangXml.getLocalId(), metaLangXml.getName()),
                Collections.singletonMap(metaLangXml.getLocalId(), metaLangXml.getData()), getMetaTableName());
    }



    /**
     * 多语信息
     *
     * @return
     */
    protected abstract String getMetaTableName();

    /**
     * 表名
     *
     * @return
     */
    protected abstract String getTableName();

    /**
     * 元数据名称
     *
     * @return
     */
    protected abstract String getMetadataName();

    /**
     * zip导入模板功能
     *
     * @param inputStream
     * @return
     */
    public Map<String, Object> doImport(InputStream inputStream) {
        Map<String, Object> result = new HashMap<>();
        int count = 0;
        int successCount = 0;
        // Plain messages for the caller; only the old-template notice is kept free of duplicates.
        List errMsg = new ArrayList<>();
        // Keyed by template number and filled by collectXmlObj from prt and prtx entries; saved
        // only after the whole zip has been read.
        Map<String, IPrintBaseXml> xmlListMap = new HashMap<>(10);
        try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
            ZipEntry zipEntry = null;
            // getNextEntry places zipIn at the start of the entry's data, so reading zipIn until
            // -1 below reads only this entry.
            while ((zipEntry = zipIn.getNextEntry()) != null) {
                // 当前项为文件夹，跳过
                if (zipEntry.isDirectory()) {
                    continue;
                }
                String fileName = zipEntry.getName();
                // count totals the candidate templates. A dymx entry is counted here and removed
                // again below, so dym entries count but dymx entries do not. prtx language files
                // are never counted.
                if (fileName.endsWith("xml") || fileName.endsWith("dym")
                        || fileName.endsWith("dymx") || fileName.endsWith("prt")) {
                    count++;
                }

                /**
                 * xml类型模板导入
                 */
                if (fileName.endsWith("xml")) {
                    try {
                        // JAXBContext 是客户端 JAXB API 的入口点为只持有目标XML到新创建的Java对象树的Unmarshaller
                        final JAXBContext cont = JAXBContext.newInstance(getTargetClass());
                        final XMLInputFactory xif = XMLInputFactory.newInstance();
                        // 禁止XML外部实体注入（XXE）
                        xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                        xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
                        // 从上下文中获取Unmarshaller解析xml文件
                        final Unmarshaller unmarshaller = cont.createUnmarshaller();
                        // 连接流解析xml文件
                        try (ByteArrayOutputStream output = new ByteArrayOutputStream(32)) {
                            // 4K读取缓冲区
                            byte[] buffer = new byte[4096];
                            int n;
                            // Buffers the whole entry in memory, then gives the unmarshaller a
                            // stream over that copy.
                            while ((n = zipIn.read(buffer)) != -1) {
                                output.write(buffer, 0, n);
                            }
                            // 取得模板对象
                            C metaXml = (C) unmarshaller
                                    .unmarshal(xif.createXMLStreamReader(new ByteArrayInputStream(output.toByteArray())));
                            // PrintTplImpExp takes the overload that also receives the result map;
                            // other subclasses take the one-argument saveTpl.
                            if (this instanceof PrintTplImpExp) {
                                saveTpl(result, metaXml);
                            } else {
                                saveTpl(metaXml);
                            }
                            // Counts a success only when saveTpl returns normally. An exception is
                            // logged, its message joins errMsg, and the walk moves on to the next
                            // entry.
                            successCount++;
                        }
                    } catch (Exception e1) {
                        log.error(e1);
                        errMsg.add(e1.getMessage());
                    }
                }
                /**
                 * dym和dymx类型的旧模板不支持导入
                 */
                else if (fileName.endsWith("dym") || fileName.endsWith("dymx")) {
                    // dym and dymx entries are not parsed, and the old-template notice is added
                    // once however many such entries appear.
                    if (fileName.endsWith("dymx")) {
                        count--;
                    }
                    if (!errMsg.contains(ResManager.loadKDString("旧模版不支持导入。", "PrintTplImpExp_5", PROJECT_NAME))) {
                        errMsg.add(ResManager.loadKDString("旧模版不支持导入。", "PrintTplImpExp_5", PROJECT_NAME));
                    }

                } else if (fileName.endsWith("prt")) {
                    // prt and prtx entries are only parsed and stored here. Saving waits until
                    // every entry is read, so a language file that comes before or after its
                    // template is still attached to it.
                    collectXmlObj(zipIn, getTargetClass(), xmlListMap, errMsg);
                } else if (fileName.endsWith("prtx")) {
                    collectXmlObj(zipIn, getLangTargetClass(), xmlListMap, errMsg);
                }
            }
            if (xmlListMap.size() > 0) {
                successCount += saveTplWithLang(xmlListMap, result, errMsg);
            }
        } catch (Exception e) {
            // A failure of the zip walk itself, such as a corrupt archive, is logged and reported
            // with a generic see-the-log message. The counts gathered so far are still returned,
            // but templates collected from prt entries are not saved.
            log.error(e);
            String msg = ResManager.loadKDString("具体原因请查看日志。", "PrintTplImpExp_3", PROJECT_NAME);
            errMsg.add(msg);
        }

        result.put("count", count);
        result.put("success", successCount);
        result.put("message", errMsg);

        return result;
    }

    /**
     * 保存模板及其多语
     */
    private int saveTplWithLang(Map<String, IPrintBaseXml> xmlListMap, Map<String, Object> result, List errMsg) {
        if (CollectionUtils.isEmpty(xmlListMap)) {
            return 0;
        }
        int successCount = 0;
        for (Map.Entry<String, IPrintBaseXml> entry : xmlListMap.entrySet()) {
            try {
                IPrintBaseXml value = entry.getValue();
                saveTpl(result, (C) value);
                // Counts only objects that saved without an exception and carry a number.
                if (value.getNumber() != null) {
                    successCount++;
                }
            } catch (Exception e) {
                // Failures here are only added to errMsg, not logged, and the loop continues with
                // the next template.
                errMsg.add(e.getMessage());
            }
        }
        return successCount;
    }

    /**
     * 暂存xml信息
     *
     * @param zipIn
     * @param targetClass
     * @param xmlListMap
     * @param errMsg
     */
    private void collectXmlObj(ZipInputStream zipIn, Class<?> targetClass, Map<String, IPrintBaseXml> xmlListMap,
                               List errMsg) {
        Object xml = null;
        try {
            // JAXBContext 是客户端 JAXB API 的入口点为只持有目标XML到新创建的Java对象树的Unmarshaller
            final JAXBContext cont = JAXBContext.newInstance(targetClass);
            final XMLInputFactory xif = XMLInputFactory.newInstance();
            // 禁止XML外部实体注入（XXE）
            xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
            // External entities are switched off on the reader that parses the buffered entry.
            xif.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.TRUE);
            // 从上下文中获取Unmarshaller解析xml文件
            final Unmarshaller unmarshaller = cont.createUnmarshaller();
            // 连接流解析xml文件
            try (ByteArrayOutputStream output = new ByteArrayOutputStream(32)) {
                // 4K读取缓冲区
                byte[] buffer = new byte[4096];
                int n;
                // Reads the current zip entry to its end into memory before unmarshalling.
                while ((n = zipIn.read(buffer)) != -1) {
                    output.write(buffer, 0, n);
                }
                xml = unmarshaller
                        .unmarshal(xif.createXMLStreamReader(new ByteArrayInputStream(output.toByteArray())));
            }
        } catch (Exception e) {
            log.error(e);
            errMsg.add(e.getMessage());
        }

        // A parse failure has already been recorded in errMsg, so nothing is stored for this
        // entry.
        if (xml == null) {
            return;
        }

        if (xml instanceof PrintMetaLangXml) {
            PrintMetaLangXml langXml = (PrintMetaLangXml) xml;
            IPrintBaseXml baseXml;
            // 如果首先读取的为语言包，则直接初始化实例。
            if ((baseXml = xmlListMap.get(langXml.getNumber())) == null) {
                baseXml = newInstance();
                xmlListMap.put(langXml.getNumber(), baseXml);
            }
            baseXml.getMetaLangList().add(langXml);
        } else {
            // 模板信息
            IPrintBaseXml curXml = (IPrintBaseXml) xml;
            String number;
            IPrintBaseXml baseXml;
            // Example: "a.prtx" for number N1 is read first and creates a holder with one
            // language; then "a.prt" for N1 takes over that list and replaces the holder. In the
            // reverse order, the language file is added straight to the stored template's list.
            if (StringUtils.isNotBlank(number = curXml.getNumber())
                    && (baseXml = xmlListMap.get(number)) != null) {
                // prt文件在prtx之后读取时，保留已收集的语言包
                curXml.setMetaLangList(baseXml.getMetaLangList());
            }
            // The template is stored under its number as it stands, even a blank one; a later
            // template with the same number replaces the earlier one.
            xmlListMap.put(number, curXml);
        }

    }

    // 工作总目录
    protected static String WORK_DIR = System.getProperty("user.home") + File.separator + "KINGDEEDOWNLOAD";

    static {
        // The work root is normalized once when the class loads, and every export folder is built
        // under it.
        WORK_DIR = PrintFileUtil.normalize(WORK_DIR);
    }

    /**
     * 导出模板
     *
     * @param tplIdList
     * @return
     * @throws Exception
     */
    public String doExport(List<String> tplIdList, int millis) throws Exception {
        // Declared outside the try so the finally block can close the archive stream.
        InputStream in = null;
        // 生成的文件夹
        String curDir = System.currentTimeMillis() + "";
        String curWorkPath = WORK_DIR + File.separator + curDir;
        String localPath = curWorkPath + File.separator + getBaseDir();
        File file = new File(localPath);
        if (!file.exists()) {
            file.mkdirs();
        }
        try {
            for (String tplId : tplIdList) {
                // A template that fails to load, parse or write is logged and skipped, and the
                // export goes on with the rest.
                try {
                    AbstractDesignMetadata tplObj = getTplService().getDesignMeta(tplId);
                    String metaData = tplObj.getData();
                    PrintMetadata metadata = PrintMetadataUtil.parseMetadata(metaData);
                    // 获取附件资源id集合
                    List<TplResource> resources = new ArrayList<>(10);
                    // Resource ids come from image controls bound straight to an attachment; their
                    // file details are passed into the exported object.
                    List<Long> sourceIds = scanResourceIds(tplObj, metadata);
                    if (!sourceIds.isEmpty()) {
                        resources = BosPrintBusinessServiceImpl.getFileListInfo(sourceIds);
                    }

                    // Named from the metadata key with a .prt extension and written as UTF-8; the
                    // writer is flushed and closed before the next template starts.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(
                            localPath + File.separator + metadata.getKey() + ".prt");
                         OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                                 fileOutputStream, StandardCharsets.UTF_8)){
                        // 待导出的模板对象
                        C metaXml = createTargetObj(tplObj, resources);
                        // 使用内容对象的类对JAXBContext 进行实例化
                        JAXBContext cont = JAXBContext.newInstance(metaXml.getClass());
                        // Marshaller 接受JAXB绑定对象树并将其编码成XML
                        Marshaller marshaller = cont.createMarshaller();
                        // 将对应得 Java 内容树打印给定的OutputStream--即译为XML输出
                        marshaller.marshal(metaXml, outputStreamWriter);
                        // 将目前所有在内存的内容刷入
                        outputStreamWriter.flush();
                    }


                    // The subclass writes each language variant into the same folder, so the
                    // variants travel in the zip with the template.
                    Object[] designMetaL = getTplService().getDesignMetaL(tplId);
                    if (designMetaL != null && designMetaL.length > 0){
                        for (Object metaL : designMetaL){
                            AbstractDesignMetadataL metadataL = (AbstractDesignMetadataL) metaL;
                            writeMetadataL(localPath, metadata, metadataL);
                        }

                    }

                } catch (Exception e) {
                    log.error(e);
                }
            }

            String zipName = getBaseDir() + ".zip";
            // The zip is created beside localPath, inside curWorkPath, so the cleanup in finally
            // removes it too.
            String zipPath = TplFileUtil.zipFiles(zipName,localPath);

            Path downloadPath = Paths.get(zipPath);
            in = Files.newInputStream(downloadPath);
            // Uploads the archive and returns its temporary URL. The finally block then closes the
            // stream and deletes the whole work folder, zip included.
            return PrintFileUtil.saveAsPrintTempUrl(in, zipName, false);

        } catch (Exception e) {
            log.error(e);
            // Any failure in zipping or uploading becomes a generic export-failed business
            // exception; the cause appears only in the log.
            throw new KDBizException(ResManager.loadKDString("模板导出失败。", "AbstractImpExp_0", PROJECT_NAME));
        } finally {
            if (in != null) {
                in.close();
            }

            //删除本地资源
            TplFileUtil.deleteFiles(new File(curWorkPath));
        }
    }

    /**
     * Writes one language variant of a template under localPath. Exceptions go to doExport's
     * per-template handler, which logs them and skips that template.
     */
    protected abstract void writeMetadataL(String localPath, PrintMetadata metadata, AbstractDesignMetadataL metadataL) throws IOException, JAXBException;

    /**
     * 扫描模板内文件资源id集合
     *
     * @param tplObj
     * @param metadata
     * @return
     */
    protected List<Long> scanResourceIds(AbstractDesignMetadata tplObj, PrintMetadata metadata) {
        // 所有的资源ID
        List<Long> sourceIds = new ArrayList<>();
        // Each page is a list of controls, and only Image controls are examined.
        List<List<Control>> pages = metadata.getPages();
        for (List<Control> page : pages) {
            for (Control control : page) {
                if (!(control instanceof Image)) {
                    continue;
                }
                Image image = (Image) control;
                String datasource = image.getDataSource();
                String bindField = image.getBindField();

                // datasource 非空或 bindField 为空的时候 都不视为资源
                if (StringUtils.isBlank(datasource) && StringUtils.isNotBlank(bindField)) {
                    sourceIds.add(Long.parseLong(bindField));
                }
            }
        }
        return sourceIds;
    }

}
