package kd.bos.print.business.designer.plugin;

import java.util.regex.Pattern;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.isv.ISVService;

/**
 * Rules of print template numbers.
 */
public class NumberCheckUtils {

    private static final String PROJECT_NAME = "bos-print-business";

    /** Prefix of the numbers of the platform vendor's own templates. */
    private static final String VENDOR_PREFIX = "kdprint_";

    /** ISV id of the platform vendor, the one UpgradeOldTplService marks preset templates by. */
    private static final String VENDOR_ISV = "kingdee";

    private static final Pattern NUMBER = Pattern.compile("[A-Za-z0-9_]+");

    private NumberCheckUtils() {
    }

    /**
     * Whether a print template or a library template already has this number.
     */
    public static boolean isNumberExist(String number) {
        return DB.query(DBRoute.basedata, "select fid from t_svc_printmeta where fnumber = ?"
                + " union all select fid from t_svc_printtpl where fnumber = ?", new Object[]{number, number},
                rs -> rs.next());
    }

    /**
     * Whether the current ISV is the platform vendor, whose template numbers carry "kdprint_".
     */
    public static boolean isKingdeeISV() {
        return VENDOR_ISV.equalsIgnoreCase(ISVService.getISVInfo().getId());
    }

    /**
     * The vendor's numbers must start with "kdprint_", other ISVs' must not.
     */
    public static Tuple<Boolean, String> validateIsv(String number) {
        boolean prefixed = number != null && number.startsWith(VENDOR_PREFIX);
        if (isKingdeeISV() && !prefixed) {
            return new Tuple<>(false, String.format(ResManager.loadKDString("模板编码必须以“%s”开头。",
                    "NumberCheckUtils_0", PROJECT_NAME), VENDOR_PREFIX));
        }
        if (!isKingdeeISV() && prefixed) {
            return new Tuple<>(false, String.format(ResManager.loadKDString("模板编码不能以“%s”开头。",
                    "NumberCheckUtils_1", PROJECT_NAME), VENDOR_PREFIX));
        }
        return new Tuple<>(true, null);
    }

    /**
     * A number is not blank and has only letters, digits and underscores.
     */
    public static Tuple<Boolean, String> validate(String number) {
        if (StringUtils.isBlank(number)) {
            return new Tuple<>(false, ResManager.loadKDString("模板编码不能为空。", "NumberCheckUtils_2", PROJECT_NAME));
        }
        if (!NUMBER.matcher(number).matches()) {
            return new Tuple<>(false, ResManager.loadKDString("模板编码只能由字母、数字和下划线组成。",
                    "NumberCheckUtils_4", PROJECT_NAME));
        }
        return new Tuple<>(true, null);
    }
}
