// Stand-in for the Kingdee Cosmic platform: the current request's user, org, account and tenant (set by the host).
package kd.bos.context;

public class RequestContext {
    private static volatile RequestContext current = new RequestContext(0, 0, "", "");

    private final long userId;
    private final long orgId;
    private final String accountId;
    private final String tenantId;

    private RequestContext(long userId, long orgId, String accountId, String tenantId) {
        this.userId = userId;
        this.orgId = orgId;
        this.accountId = accountId;
        this.tenantId = tenantId;
    }

    public static RequestContext get() {
        return current;
    }

    /** Host: makes this the context of every following call. */
    public static void set(long userId, long orgId, String accountId, String tenantId) {
        current = new RequestContext(userId, orgId, accountId, tenantId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTenantId() {
        return tenantId;
    }
}
