/*
 * What a secure guest link is built for: the URL, the name and value of the parameter it opens,
 * how often it may be used and for how many seconds.
 */
package kd.bos.login.service.dto;

public class BuildSecureUrlParam {
    private String url;
    private String paramName;
    private String paramValue;
    private int allowUseTimes;
    private int expireTime;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getParamName() {
        return paramName;
    }

    public void setParamName(String paramName) {
        this.paramName = paramName;
    }

    public String getParamValue() {
        return paramValue;
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    public int getAllowUseTimes() {
        return allowUseTimes;
    }

    public void setAllowUseTimes(int allowUseTimes) {
        this.allowUseTimes = allowUseTimes;
    }

    public int getExpireTime() {
        return expireTime;
    }

    public void setExpireTime(int expireTime) {
        this.expireTime = expireTime;
    }
}
