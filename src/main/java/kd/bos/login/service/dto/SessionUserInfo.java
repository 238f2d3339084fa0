/*
 * Identifies one user's logins: tenant, account and user id.
 */
package kd.bos.login.service.dto;

/**
 * SessionComUtil.getCacheKey joins the three fields into login_<tenant>_<account>_<user>. A field
 * left unset appears as the text null in that key.
 */
public class SessionUserInfo {
    private String tenantId;
    private String accountId;
    private String userId;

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

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
