/*
 * Shared string keys for comparison-warning schedules. They cover the resource project name, the
 * receiver form ids, contact tags, organization scope options, the by-day and by-week execute
 * types that JobUtil compares against, filter flag names and early-warning comparison type ids.
 */
package kd.bos.svc.schedule;

public interface CompareWarnConstants {
    String BOS_SVC_COMMON = "bos-svc-common";
    String SCHEME_RECEIVER_FORM = "bos_warn_scheme_receiver";
    String OLD_SCHEME_RECEIVER_FORM = "bos_warnschedule_receiver";
    String PHONE_TAG = "phone";
    String EMAIL_TAG = "email";
    String ORG_INCLUDE_SUB = "include";
    String ORG_NOT_INCLUDE_SUB = "notinclude";
    String ORG_ALL = "all";
    String ORG_DIRECTOR = "director";
    String EXECUTE_BY_DAY = "by_day";
    String EXECUTE_BY_WEEK = "by_week";
    String IS_INCLUDE_DISABLE = "isIncludeDisable";
    String IS_INCLUDE_SUB_ORG = "isIncludeSubOrg";
    String IS_MANAGER = "isManager";
    String ORG_ID_TAG = "orgId";
    // 提前ID
    String COMPARETYPE_ID_AFTERNDAYS = "earlywarn_afterNDays";
    String COMPARETYPE_ID_NDAYSAFTER = "earlywarn_nDaysAfter";
    String COMPARETYPE_ID_ATNDAYSAFTER = "earlywarn_atNDaysAfter";
}
