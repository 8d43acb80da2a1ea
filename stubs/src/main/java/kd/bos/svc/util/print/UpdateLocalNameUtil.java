// Stand-in for the platform: writes the per-language rows (name, data) of a template's locale table.
package kd.bos.svc.util.print;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;

public class UpdateLocalNameUtil {

    private UpdateLocalNameUtil() {
    }

    /**
     * 按语言写多语表（fpkid, fid, flocaleid, fname, fdata）：已有该语言的行则更新名称和数据，否则新增一行。
     *
     * @param id 模板 id
     * @param idSqlType id 的 java.sql.Types 类型码
     * @param localeNames 语言 → 名称
     * @param localeData 语言 → 数据
     * @param localeTable 多语表名，如 t_svc_printmeta_l
     */
    public static void updateLocaleData(String id, int idSqlType, Map<String, String> localeNames,
            Map<String, String> localeData, String localeTable) {
        Set<String> locales = new LinkedHashSet<>(localeNames.keySet());
        locales.addAll(localeData.keySet());
        for (String locale : locales) {
            if (locale == null) {
                continue;
            }
            SqlParameter fid = new SqlParameter("fid", idSqlType, id);
            int updated = DB.update(DBRoute.basedata, "update " + localeTable + " set fname = ?, fdata = ? where fid = ? and flocaleid = ?",
                    localeNames.get(locale), localeData.get(locale), fid, locale);
            if (updated == 0) {
                DB.execute(DBRoute.basedata, "insert into " + localeTable + "(fpkid, fid, flocaleid, fname, fdata) values(?, ?, ?, ?, ?)",
                        DB.genStringId(localeTable), fid, locale, localeNames.get(locale), localeData.get(locale));
            }
        }
    }
}
