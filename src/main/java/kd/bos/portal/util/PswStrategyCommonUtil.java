/*
 * Checks a candidate password against the password strategy attached to a user record and tracks
 * how many times a user has changed a password today. verifyPwdByStrategy loads the user and
 * resolves its strategy through getPswStrategyDynamicObject. It runs length and format checks
 * first, and then, only while everything has passed, the pswparam character and daily-limit
 * checks, the history check and the weak-password lookup. All messages are gathered into one
 * sentence. The daily count lives in a LoginCacheService shared by all calls;
 * setChangePswTimesCache must run after each change for checkDailyChangepswLimit to see it.
 */
package kd.bos.portal.util;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.cache.LoginCacheService;
import kd.bos.login.util.PasswordUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.validator.SequentialPwdValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * 用户密码策略检查公共方法类
 */
@SuppressWarnings({"Duplicates"})
public class PswStrategyCommonUtil {
	private static Log logger = LogFactory.getLog(PswStrategyCommonUtil.class);
	private static final String SUCCESS = "success";
	private static final String BOS_SVC_COMMON = "bos-svc-common";
	private static final String BOS_USER = "bos_user";
	// Used with find(), so a single digit anywhere in the password satisfies it.
	private static Pattern numPattern = Pattern.compile("[0-9]");// 出现数字
	// With find(), this only requires at least one ASCII lowercase letter somewhere; the reluctant
	// wrappers do not change that.
	private static Pattern lowerPattern = Pattern.compile(".*?[a-z]+.*?");// 出现小写
	private static Pattern upperPattern = Pattern.compile(".*?[A-Z]+.*?");// 出现大写
	// Covers both ASCII and full-width punctuation; one occurrence of any of them is enough.
	private static Pattern specialCharPattern = Pattern.compile("[`~!@#$%^&*()_+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]"); // 特殊字符
	private static Pattern allLetterPattern = Pattern.compile("[A-Za-z]");
	// Holds per-user daily change counts under keys built by getChangepswLimitKey; the set, check
	// and clear methods all share it.
	private static LoginCacheService cache = new LoginCacheService("PswStrategy");

	/**
	 * 校验当前用户密码强度
	 *
	 * @param newpsw 新密码
	 * @return success～Boolean 是否验证成功 / msg～String 校验未通过信息
	 */
	public static Map<String, Object> verifyPwdByStrategy(String newpsw) {
		// Takes the user id from the request context, so this overload always validates for the
		// logged-in user.
		long userId = RequestContext.get().getCurrUserId();
		return verifyPwdByStrategy(userId, newpsw);
	}

	/**
	 * 校验指定用户密码强度
	 *
	 * @param userId 用户id
	 * @param newpsw 新密码
	 * @return success～Boolean 是否验证成功 / msg～String 校验未通过信息
	 */
	public static Map<String, Object> verifyPwdByStrategy(long userId, String newpsw) {
		// If no user is found, the strategy resolves to null, all checks are skipped, and the
		// result is success true with no msg.
		DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, BOS_USER);
		DynamicObject pswStrategyObject = null;
		Map<String, Object> result = new HashMap<>(8);
		try {
			// A KDException here means the user has no strategy, and its own message is returned;
			// any other failure gets a generic message instead.
			pswStrategyObject = getPswStrategyDynamicObject(user);
		} catch (KDException e) {
			logger.error("getPswStrategyDynamicObject error", e);
			result.put(SUCCESS, false);
			result.put("msg", e.getMessage());
			return result;
		} catch (Exception e) {
			logger.error("getPswStrategyDynamicObject error", e);
			result.put(SUCCESS, false);
			result.put("msg", ResManager.loadKDString("获取用户密码策略失败。", "PswStrategyCommonUtil_10", BOS_SVC_COMMON));
			return result;
		}
		// Any failing check clears flag. Because later stages run only while it is still true,
		// length and format messages can appear together, but each later message appears alone.
		boolean flag = true;
		List<String> tipList = new ArrayList<>(0);
		if (Objects.nonNull(pswStrategyObject)) {
			String checkPswLengthMsg = checkPswLength(newpsw, pswStrategyObject);
			if (checkPswLengthMsg != null) {
				flag = false;
				tipList.add(checkPswLengthMsg);
			}
			String checkPswFormatMsg = checkPswFormat(newpsw, pswStrategyObject);
			if (checkPswFormatMsg != null) {
				flag = false;
				tipList.add(checkPswFormatMsg);
			}
			if (flag) {
				String pswparam = pswStrategyObject.getString("pswparam");
				// 按策略参数检查密码复杂性
				String checkPwdCharsMsg = checkPwdChars(newpsw, pswparam);
				if (checkPwdCharsMsg != null) {
					flag = false;
					tipList.add(checkPwdCharsMsg);
				} else {
					// The id is passed as a string because it is compared with the current user's
					// id string and used in the cache key.
					String msg = checkDailyChangepswLimit(userId + "", pswparam);
					if (msg != null) {
						flag = false;
						tipList.add(msg);
					}
				}
			}
			if (flag) {
				// Runs only after the complexity and daily-limit checks passed.
				String checkPswRepeatTimesMsg = checkPswRepeatTimes(newpsw, pswStrategyObject, user);
				if (checkPswRepeatTimesMsg != null) {
					flag = false;
					tipList.add(checkPswRepeatTimesMsg);
				}
			}
			if (flag) {
				String isWeakPswMsg = checkWeakPsw(newpsw, pswStrategyObject);
				if (isWeakPswMsg != null) {
					flag = false;
					tipList.add(isWeakPswMsg);
				}
			}
		}
		if (tipList.size() > 0) {
			// Messages are joined with a full-width comma and wrapped in one template, so failing
			// both length and format yields a single sentence naming both problems.
			String allMsg = String.join("，", tipList);
			String msg = String.format(ResManager.loadKDString("新密码%1$s。", "PswStrategyCommonUtil_0", BOS_SVC_COMMON), allMsg);
			result.put("msg", msg);
		}
		// success is always present; msg is present only when a check or the strategy lookup
		// failed.
		result.put(SUCCESS, flag);
		return result;
	}

	/**
	 * 校验密码长度
	 */
	private static String checkPswLength(String psw, DynamicObject pswStrategyObject) {
		String msg = null;
		int fminlength = pswStrategyObject.getInt("minlength");
		// For example, a 6-character password fails when minlength is 8.
		if (psw.length() < fminlength) {
			msg = String.format(ResManager.loadKDString("长度不能小于%1$s个字符", "PswStrategyCommonUtil_1", BOS_SVC_COMMON), fminlength);
		}
		return msg;
	}

	/**
	 * 校验密码格式
	 */
	private static String checkPswFormat(String psw, DynamicObject pswStrategyObject) {
		String msg = null;
		List<String> tipFieldList = new ArrayList<>(0);
		// All three helpers run unconditionally so that tipFieldList names every enabled
		// requirement, not only the missing one.
		boolean containNum = checkPswContainNum(psw, pswStrategyObject, tipFieldList);
		boolean containLetter = checkPswContainLetter(psw, pswStrategyObject, tipFieldList);
		boolean containSpecialChar = checkPswContainSpecialChar(psw, pswStrategyObject, tipFieldList);
		boolean flag = containNum && containLetter && containSpecialChar;
		if (!flag) {
			// The message lists all required categories. If numbers and special characters are
			// both required and only the special character is missing, it still names both.
			if (tipFieldList.size() > 0) {
				String fieldMsg = String.join("、", tipFieldList);
				msg = String.format(ResManager.loadKDString("需要包含%1$s", "PswStrategyCommonUtil_2", BOS_SVC_COMMON), fieldMsg);
			}
		}
		return msg;
	}

	/**
	 * 检查密码是否包含数字
	 */
	private static boolean checkPswContainNum(String psw, DynamicObject pswStrategyObject, List<String> tipFieldList) {
		boolean flag = true;
		boolean fisnumber = pswStrategyObject.getBoolean("isnumber");
		if (fisnumber) {
			if (!regexMatch(numPattern, psw)) {
				flag = false;
			}
			// The label is added whenever the requirement is enabled, whether or not the password
			// passed.
			tipFieldList.add(ResManager.loadKDString("数字", "PswStrategyCommonUtil_3", BOS_SVC_COMMON));
		}
		return flag;
	}

	/**
	 * 检查密码是否包含字母
	 */
	private static boolean checkPswContainLetter(String psw, DynamicObject pswStrategyObject,
												 List<String> tipFieldList) {
		boolean flag = true;
		boolean fisletter = pswStrategyObject.getBoolean("isletter");
		if (fisletter) {
			boolean hasCaseLetter = pswStrategyObject.getBoolean("hascaseletter");
			// hascaseletter demands both a lowercase and an uppercase letter; otherwise any ASCII
			// letter suffices.
			if (hasCaseLetter) {
				if (!regexMatch(lowerPattern, psw) || !regexMatch(upperPattern, psw)) {
					flag = false;
				}
				tipFieldList.add(ResManager.loadKDString("大小写字母", "PswStrategyCommonUtil_4", BOS_SVC_COMMON));
			} else {
				if (!regexMatch(allLetterPattern, psw)) {
					flag = false;
				}
				tipFieldList.add(ResManager.loadKDString("字母", "PswStrategyCommonUtil_5", BOS_SVC_COMMON));
			}
		}
		return flag;
	}

	/**
	 * 检查密码是否包含特殊字符
	 */
	private static boolean checkPswContainSpecialChar(String psw, DynamicObject pswStrategyObject,
													  List<String> tipFieldList) {
		boolean flag = true;
		boolean fisspecial = pswStrategyObject.getBoolean("isspecial");
		if (fisspecial) {
			if (!regexMatch(specialCharPattern, psw)) {
				flag = false;
			}
			tipFieldList.add(ResManager.loadKDString("特殊字符", "PswStrategyCommonUtil_6", BOS_SVC_COMMON));
		}
		return flag;
	}

	/**
	 * 检查密码重复次数
	 */
	private static String checkPswRepeatTimes(String psw, DynamicObject pswStrategyObject, DynamicObject user) {
		String msg = null;
		int frepeattimes = pswStrategyObject.getInt("repeattimes");
		// A repeattimes of zero or less disables the history check.
		if (frepeattimes <= 0) {
			return msg;
		}
		Object pswhisObj = user.get("pswhisstr");
		if (pswhisObj == null) {
			return msg;
		}
		// pswhisstr holds comma-separated stored hashes; the loop walks them from the last entry
		// backwards.
		String[] pswHisStrs = pswhisObj.toString().split(",");
		for (int i = 0; i < frepeattimes; i++) {
			int currPswIndex = pswHisStrs.length - 1 - i;
			if (currPswIndex < 0) {
				// If the history is shorter than repeattimes, the index clamps to 0. With 2
				// entries and repeattimes 5, the indices 1, 0, 0, 0, 0 are checked.
				currPswIndex = 0;
			}
			// 使用用户salt校验历史密码
			String userId = user.getString("id");
			// Compares the plaintext candidate with a stored hash, using the salt derived from
			// this user's id.
			boolean checkPasswordWithSalt = PasswordEncryptUtil.checkPasswordWithSalt(PasswordUtil.getCorrectUserIDSalt(userId), psw, pswHisStrs[currPswIndex]);
			if (checkPasswordWithSalt) {
				msg = String.format(ResManager.loadKDString("不能与前%1$s次旧密码一致", "PswStrategyCommonUtil_7", BOS_SVC_COMMON), String.valueOf(frepeattimes));
				break;
			}
		}
		return msg;
	}

	/**
	 * 检查是否为设置的弱口令
	 */
	private static String checkWeakPsw(String psw, DynamicObject pswStrategyObject) {
		String msg = null;
		boolean fweakpsw = pswStrategyObject.getBoolean("weakpsw");
		if (fweakpsw) {
			// Exact equality against the psw field of perm_weakpsw, so only listed values match.
			QFilter filter = new QFilter("psw", "=", psw);
			if (QueryServiceHelper.exists("perm_weakpsw", new QFilter[]{filter})) {
				msg = ResManager.loadKDString("不能是弱口令", "PswStrategyCommonUtil_8", BOS_SVC_COMMON);
			}
		}
		return msg;
	}

	/**
	 * 根据用户对象获取用户密码策略对象
	 */
	private static DynamicObject getPswStrategyDynamicObject(DynamicObject user) {
		if (Objects.isNull(user)) {
			return null;
		}
		long pswstrategyId = 0L;
		DynamicObject pswstrategy = user.getDynamicObject("pswstrategy");
		// A user without a strategy reference throws, and verifyPwdByStrategy returns this message
		// to the caller.
		if (pswstrategy == null) {
			ErrorCode errorCode = new ErrorCode("", ResManager.loadKDString("保存失败，用户未设置密码策略，请返回上一步设置密码策略后再操作。", "PswStrategyCommonUtil_9", BOS_SVC_COMMON));
			throw new KDException(errorCode, new Object[0]);
		}

		String pswstrategyIdStr = pswstrategy.getString("id");
		// A non-numeric id leaves pswstrategyId at 0, so the query then filters on id 0.
		if (StringUtils.isNumeric(pswstrategyIdStr)) {
			pswstrategyId = Long.parseLong(pswstrategyIdStr);
		}
		String selectFields = "minlength,isletter,isnumber,isspecial,repeattimes,hascaseletter,weakpsw,logincheckstgy,pswparam";
		QFilter pswstrategyIdFilter = new QFilter("id", "=", pswstrategyId);
		QFilter[] filters = new QFilter[]{pswstrategyIdFilter};
		// Loads only the listed fields. pswparam is a JSON string that is parsed later by
		// checkPwdChars and checkDailyChangepswLimit.
		return BusinessDataServiceHelper.loadSingleFromCache("perm_pswstrategy", selectFields, filters);
	}

	/**
	 * 是否能匹配
	 *
	 * @param pattern    模式，正则静态
	 * @param matcherStr 传入字符串
	 */
	private static Boolean regexMatch(Pattern pattern, String matcherStr) {
		Matcher m = pattern.matcher(matcherStr);
		// Uses find() rather than matches(), so one occurrence anywhere in the string counts.
		return m.find();
	}

	/**
	 * 按策略参数检查连续相同字符和连续序列字符
	 */
	public static String checkPwdChars(String password, String pswparam) {
		String msg = null;
		// A blank pswparam disables both the same-character and the sequence checks.
		if (StringUtils.isBlank(pswparam)) {
			return msg;
		}
		try {
			// Any exception in this block, such as bad JSON or a missing or non-integer key, is
			// caught below and treated as a pass.
			Map<String, Object> paramMap = SerializationUtils.fromJsonString(pswparam, Map.class);
			// 最多允许同样的字符连续出现次数
			int maxSameChars = (int) paramMap.get("max_same_chars");
			// The same-character rule is checked first; if it fails, the sequence rule is not
			// evaluated.
			if (maxSameChars > 0) {
				msg = checkMaxSameChars(maxSameChars, password);
				if (StringUtils.isNotEmpty(msg)) {
					return msg;
				}
			}
			// 最多允许分组字符的连续出现次数
			int maxSeqChars = (int) paramMap.get("max_seq_chars");
			if (maxSeqChars <= 0) {
				return msg;
			}
			// Sequence detection is delegated to SequentialPwdValidator, and its message is
			// returned as is when the password is invalid.
			SequentialPwdValidator validator = new SequentialPwdValidator(maxSeqChars);
			SequentialPwdValidator.ValidationResult result = validator.validateOptimized(password);
			if (result.isValid()) {
				return msg;
			}
			return result.getMessage();
		} catch (Exception e) {
			logger.info("checkPwdChars error", e);
			return msg;
		}
	}

	/**
	 * 最多允许同样的字符连续出现次数
	 */
	private static String checkMaxSameChars(int maxSameChars, String password) {
		// (.)\1{n,} matches a character followed by n or more repeats, that is, n+1 identical
		// characters in a row. With maxSameChars 2, "aaa" matches, which is why the message
		// reports maxSameChars + 1.
		String regex = String.format("(.)\\1{%s,}", maxSameChars);
		Pattern pattern = Pattern.compile(regex);
		// Lowercasing makes the check case-insensitive, so "aAa" counts as three identical
		// characters.
		boolean isMatch = pattern.matcher(password.toLowerCase()).find();
		if (isMatch) {
			return String.format(ResManager.loadKDString("不能包含%s位连续相同字符", "PswStrategyCommonUtil_11", BOS_SVC_COMMON), maxSameChars + 1);
		}
		return null;
	}

	// Returns a message when the user's cached change count for today has reached
	// daily_changepsw_limit in pswparam; any error or missing value counts as a pass.
	public static String checkDailyChangepswLimit(String userId, String pswparam) {
		String msg = null;
		if (StringUtils.isBlank(pswparam)) {
			return msg;
		}
		try {
			Map<String, Object> paramMap = SerializationUtils.fromJsonString(pswparam, Map.class);
			int limitTimes = (int) paramMap.get("daily_changepsw_limit");
			long curUserId = RequestContext.get().getCurrUserId();
			// When a logged-in user changes another user's password, no limit applies; when no one
			// is logged in (id 0), the limit still applies.
			if (curUserId > 0 && userId != null && (!userId.equals(curUserId + ""))) {
				// 非本人修改密码时不做次数限制
				return null;
			}
			if (limitTimes <= 0) {
				return null;
			}
			String data = cache.get(getChangepswLimitKey(userId));
			// A missing or expired count means there were no changes today, so the check passes.
			if (!StringUtils.isNumeric(data)) {
				return null;
			}
			int useTimes = Integer.parseInt(data);
			// For example, with a limit of 3, a cached count of 2 passes and a count of 3 fails.
			if (useTimes < limitTimes) {
				return null;
			}
			return ResManager.loadKDString("修改失败，已达到每天允许修改密码的次数上限",
					"PswStrategyCommonUtil_12", BOS_SVC_COMMON);
		} catch (Exception e) {
			logger.info("checkDailyChangepswLimit error", e);
			return null;
		}
	}

	/**
	 * 缓存当天已修改密码次数
	 */
	public static void setChangePswTimesCache(String userId) {
		String cacheKey = getChangepswLimitKey(userId);
		String data = cache.get(cacheKey);
		// The first change of the day stores 1; otherwise the cached count is incremented.
		int useTimes = 1;
		if (StringUtils.isNumeric(data)) {
			useTimes = Integer.parseInt(data) + 1;
		}
		LocalDateTime now = LocalDateTime.now();
		// The entry expires at 23:59:59 today, so the count lapses at the end of the day; called
		// at 23:00:00, the timeout is 3599 seconds.
		LocalDateTime endOfDay = now.toLocalDate().atTime(23, 59, 59);
		long secondTimeout = ChronoUnit.SECONDS.between(now, endOfDay);
		// The timeout fits in an int because it is at most 86399 seconds.
		cache.put(cacheKey, useTimes + "", Integer.parseInt(secondTimeout + ""));
	}

	/**
	 * 清除当天已修改密码缓存
	 */
	public static void clearChangePswTimesCache(String userId) {
		String cacheKey = getChangepswLimitKey(userId);
		// Removing the key resets the daily limit for this user immediately.
		cache.remove(cacheKey);
	}

	private static String getChangepswLimitKey(String userId) {
		// Builds the cache key shared by the set, check and clear methods; user 100 maps to
		// "daily_changepsw_limit_100".
		return String.format("daily_changepsw_limit_%s", userId);
	}
}
