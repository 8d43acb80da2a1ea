package kd.bos.print.business.metedata.bean;

/**
 * Who may use a print resource: only the templates of its tenant, or everyone.
 */
public enum ResPowerScope {

    POWER_INNER("0"),
    POWER_PUBLIC("1");

    private final String code;

    ResPowerScope(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /** The scope of the code, or null for an unknown code. */
    public static ResPowerScope getValue(String code) {
        for (ResPowerScope scope : values()) {
            if (scope.code.equals(code)) {
                return scope;
            }
        }
        return null;
    }
}
