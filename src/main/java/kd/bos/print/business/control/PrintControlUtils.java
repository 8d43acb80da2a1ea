/*
 * Serves the print designer's control model as a JSON string. getControlModel turns the business
 * type and the SENIOR_ENCODING custom parameter into an extension suffix, then returns the model
 * from a per-account local memory cache keyed by suffix and request language, or builds it with
 * getModelFromDb and caches it. Building reads the model through PrintDesignModelReader, fills the
 * font placeholder with either one fixed font or the enabled fonts from bos_prt_font, and appends
 * custom fonts to the model's FontMapping list. A static visit counter makes cache lookups compare
 * the enabled print languages with those stored beside the cached model about every fifth time.
 */
package kd.bos.print.business.control;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.param.CustomParam;
import kd.bos.exception.KDBizException;
import kd.bos.inte.api.EnabledLang;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.utils.SerializeUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 *
 * 获取所有控件及属性
 *
 **/
public class PrintControlUtils {

    /**
     * Order matters: getExtByBizType treats the business type as an ordinal, so "0" means NORMAL
     * with no extension, and "1" to "3" all map to the shared "esc" extension.
     */
    enum BizType {
        NORMAL(null),
        ESC_POS("esc"),
        CPCL("esc"),
        ESCP("esc"),;

        private final String ext;

        BizType(String ext) {
            this.ext = ext;
        }
        public static String getExtByBizType(String bizType){
            try{
                int i = Integer.parseInt(bizType);
                BizType[] values = BizType.values();
                // Negative, too large or non-numeric values give null, the same as NORMAL.
                if (i < 0 || i >= values.length){
                    return null;
                }
                return values[i].ext;
            }catch (NumberFormatException e){
                return null;
            }
        }
    }
    private final static Log log = LogFactory.getLog(PrintControlUtils.class);

    private static final String MODEL_CACHE_KEY = "modeKey";

    /**
     * Counts lookups since the last language check or rebuild; only its value modulo 5 is used.
     */
    private static int visitCache = 1;

    private static LocalMemoryCache getModelLocalCache(){
        CacheConfigInfo info = new CacheConfigInfo();
        // Timeout 5*24*60*60 = 432000, the seconds in five days, with a memory limit of 1000 for
        // the account's modelCacheGroup cache.
        info.setTimeout(5*24*60*60);
        info.setMaxMemSize(1000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(CacheKeyUtil.getAcctId(),"modelCacheGroup",info);
    }

    public static String getControlModel(){
        return getControlModel(null);
    }

    public static String getControlModel(String bizType){

        String ext = BizType.getExtByBizType(bizType);
        Map<String, String> customParam = SystemParamServiceHelper.loadCustomParameterFromCache(new CustomParam());
        // With senior encoding on, only a request without an esc-type business type switches to
        // the up extension; esc types keep esc.
        String seniorEncoding = customParam.get("SENIOR_ENCODING");
        if ("true".equals(seniorEncoding) && ext == null)
            ext = "up";


        ModelInfo modelInfo = getModelFromCache(ext);
        if (modelInfo == null) {
            // A miss resets the counter, so the next language check comes five lookups after this
            // rebuild.
            visitCache = 0;
            // 获取控件模型
            String modelFromDb = getModelFromDb(ext);
            // 缓存模型
            cacheModel(modelFromDb, ext);
            return modelFromDb;
        }
        return modelInfo.getData();
    }

    /**
     * 清理缓存
     */
    public static void removeCache(){
        getModelLocalCache().clear();
    }

    private static String getModelCacheKey(String ext){
        if (ext == null)
            return MODEL_CACHE_KEY + RequestContext.get().getLang().toString();
        // E.g. ext "esc" with language "zh_CN" gives "modeKeyesczh_CN"; no ext gives
        // "modeKeyzh_CN".
        return MODEL_CACHE_KEY + ext + RequestContext.get().getLang().toString();
    }

    private static List<String> getPrintLangs(){
        IInteService inteService = ServiceFactory.getService(IInteService.class);
        // Languages are compared by number only; their order does not matter.
        List<EnabledLang> languages = inteService.getLocalLangForPrint("1");
        List<String> langs = new ArrayList<>(languages.size());
        for (EnabledLang lang : languages) {
            langs.add(lang.getNumber());
        }
        return langs;
    }

    private static ModelInfo getModelFromCache(String ext){
        // 先检测缓存中是否存在
        visitCache++;
        Object cached = getModelLocalCache().get(getModelCacheKey(ext));
        if (cached == null){
            return null;
        }
        ModelInfo modelInfo = (ModelInfo) cached;

        // 每5次检测一次语言变化
        boolean isChange = false;
        // Only one lookup in five pays for the language query; e.g. after a rebuild sets the
        // counter to 0, lookups raise it to 1 through 5, and the fifth compares.
        if (visitCache % 5 == 0){
            visitCache = 0;

            List<String> printLangs = getPrintLangs();

            List<String> cacheLangs = modelInfo.getLangs();
            // A different count, or any enabled language missing from the cached list, marks the
            // entry stale; it is not removed, only reported as a miss, so the caller rebuilds and
            // overwrites it.
            if (printLangs.size() != cacheLangs.size()){
                isChange = true;
            }else {
                for (String lang : printLangs) {
                    if (cacheLangs.contains(lang)){
                        continue;
                    }
                    isChange = true;
                    break;
                }
            }
        }

        if (isChange){
            modelInfo = null;
        }
        return modelInfo;
    }

    private static void cacheModel(String model, String ext){
        ModelInfo modelInfo = new ModelInfo();
        modelInfo.setData(model);
        modelInfo.setLangs(getPrintLangs());
        // EnableRich is always stored as "true"; the cache path reads only the data and the
        // language list.
        modelInfo.setEnableRich("true");

        getModelLocalCache().put(getModelCacheKey(ext), modelInfo);
    }

    /**
     * 获取模型
     * @return
     */
    public static  String getModelFromDb() {
        return getModelFromDb(null);
    }
    /**
     * 获取模型
     * @return
     */
    public static  String getModelFromDb(String ext) {
        PrintDesignModelReader reader = new PrintDesignModelReader();

        Map printModel = null;
        try {
            printModel = reader.read(ext);
        } catch (Exception e) {
            log.error(e);
            // Any reader failure is logged and raised as a localized business exception, so
            // callers never receive a partial model.
            throw new KDBizException(ResManager.loadKDString("模型数据获取失败。", "PrintControlUtils_0", "bos-print-business", new Object[0]));
        }

        // 字体列表
        List<Map<String,String>> fontNameList;
        // All three esc-type business types share ext "esc", so each gets this single fixed font
        // with IsCustom as the string "false"; the up extension and no extension read fonts from
        // the database.
        if (BizType.ESC_POS.ext.equals(ext)){

            fontNameList = new ArrayList<>(1);

            // 小票打印仅使用思源宋体
            Map<String, String> fontMap = new HashMap<>(3);
            fontMap.put("Value","思源宋体 CN");
            fontMap.put("Name","思源宋体 CN");
            fontMap.put("IsCustom","false");
            fontNameList.add(fontMap);
        }else{
            fontNameList = getFontFromDb(printModel);
        }

        String modelStr = JSONObject.toJSONString(printModel);
        // The quotes around the ${{FontName}} placeholder are replaced as well, so the font list
        // lands as a JSON array, not a string; a model without the placeholder is returned
        // unchanged.
        modelStr = modelStr.replace("\"${{FontName}}\"", SerializeUtils.toJsonString(fontNameList));
        return modelStr;
    }

    /**
     * 获取字体
     * @param printModel
     * @return
     */
    private static List<Map<String,String>> getFontFromDb(Map printModel){
        List<Map<String,String>> fontNameList = new ArrayList<>(10);
        List<Map<String,String>> fontMappingList = new ArrayList<>(10);
        QFilter qFilter = new QFilter("tenantid", "=", RequestContext.get().getTenantId());
        // A font counts if it belongs to the current tenant or has source "1", which marks
        // platform fonts.
        qFilter.or(new QFilter("source", "=", "1"));
        // 排除指定的字体
        Object[] ids = new Object[]{1186818181369438208L,1186818041472623616L,1189126456966392832L,1189125939531885568L};
        QFilter idFilter = new QFilter("id", "not in", ids);
        // 排除平台的微软雅黑
        QFilter yaHeiFilter = new QFilter("number", "!=", "Microsoft YaHei").or(new QFilter("source","!=","1"));
        // The four filters are combined with AND: the id exclusion, the exclusion of one platform
        // font by number, tenant-or-platform ownership, and billstatus "B".
        QFilter[] filters = {yaHeiFilter,idFilter, qFilter, new QFilter("billstatus", "=", "B")};

        // 按排序号和创建时间排序
        DynamicObject[] fonts = BusinessDataServiceHelper.load("bos_prt_font",
                "number,name,source,alias,rcId", filters,"ordernum asc,createtime asc");

        // 允许相同名称的自定义字体和平台字体共存，同类同名字体只取第一个
        Set<String> fontSet = new HashSet<>();
        Set<String> cusFontSet = new HashSet<>();
        for (DynamicObject item : fonts) {
            String fontName = item.getString("name");
            String fontNum = item.getString("number");
            String alias = item.getString("alias");
            String source = item.getString("source");

            // Platform and custom fonts use separate name sets, so a custom font may share a
            // platform font's name, but a second font of the same kind and name is skipped;
            // ordering by ordernum, then createtime, decides which one is kept.
            boolean sourceFontIsExist = StringUtils.equals("1", source) && fontSet.contains(fontName);
            boolean cusFontIsExist = !StringUtils.equals("1", source) && cusFontSet.contains(fontName);
            if (sourceFontIsExist || cusFontIsExist) {
                continue;
            }

            if (StringUtils.equals("1", source)) {
                fontSet.add(fontName);
            } else {
                cusFontSet.add(fontName);
            }

            Map map = new HashMap();
            // Name shows the alias when it is not blank and the stored name otherwise; Value
            // always carries the stored name.
            String displayName = StringUtils.isNotBlank(alias) ? alias : fontName;
            map.put("Name", displayName);
            // Value 存的是数据库查到的name
            map.put("Value", fontName);
            map.put("IsCustom",!StringUtils.equals("1", source));
            fontNameList.add(map);

            // 非平台字体，添加到FontMapping中
            if (!StringUtils.equals("1", source)){
                Map mapper = new HashMap();
                mapper.put("Name",fontName);
                mapper.put("Code",fontNum);
                long rcId = item.getLong("rcId");
                // RcId is stored as text, e.g. 12 becomes "12".
                mapper.put("RcId",rcId+"");
                fontMappingList.add(mapper);
            }
        }

        // printModel must already hold a FontMapping list; custom fonts are appended to it in
        // place, so they appear in the JSON serialized afterwards.
        List fontMapping = (List) printModel.get("FontMapping");
        fontMapping.addAll(fontMappingList);

        return fontNameList;
    }
}
