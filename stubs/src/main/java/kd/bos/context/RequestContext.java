// Stand-in for the platform: one process-wide request context whose values the host sets.
package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * 请求上下文。整个进程共用一个实例，由宿主设置用户、组织、租户、账套和语言；语言未设置时为 zh_CN。
 */
public class RequestContext {

    /**
     * One instance serves the whole process and every thread shares it, unlike the platform, whose
     * request context belongs to the current request thread.
     */
    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private long orgId;
    private String tenantId;
    private String accountId;
    private Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** 当前用户 id 的文本形式。 */
    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Lang getLang() {
        return lang;
    }

    /** null 恢复为 zh_CN。 */
    public void setLang(Lang lang) {
        this.lang = lang == null ? Lang.zh_CN : lang;
    }
}
