/*
 * Rejects passwords that contain a run of consecutive characters longer than a configured limit.
 * The runs it checks are ascending and descending digits, ascending and descending letters, and
 * the three letter rows of a QWERTY keyboard. validateOptimized lowercases the password once and
 * passes it to checkSequenceOptimized for each sequence string in the shared static map. It stops
 * at the first failing sequence and returns that ValidationResult, which carries a localized
 * reason.
 */
package kd.bos.portal.validator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 *
 * 描述：连续字符检验
 *
 */
public class SequentialPwdValidator {
    private static final String BOS_SVC_COMMON = "bos-svc-common";

    /**
     * Number of adjacent forward steps allowed. A run fails once it reaches maxSeqChars steps,
     * which is maxSeqChars + 1 characters.
     */
    private int maxSeqChars;

    private static final String DIGIT_SEQUENCE = "0123456789";
    private static final String DIGIT_REVERSE_SEQUENCE = "9876543210";
    private static final String LETTER_SEQUENCE = "abcdefghijklmnopqrstuvwxyz";
    private static final String LETTER_REVERSE_SEQUENCE = "zyxwvutsrqponmlkjihgfedcba";
    private static final String KEYBOARD_ROWS_TOP = "qwertyuiop";
    private static final String KEYBOARD_REVERSE_TOP = "poiuytrewq";
    private static final String KEYBOARD_ROWS_MIDDLE = "asdfghjkl";
    private static final String KEYBOARD_REVERSE_MIDDLE = "lkjhgfdsa";
    private static final String KEYBOARD_ROWS_BOTTOM = "zxcvbnm";
    private static final String KEYBOARD_REVERSE_BOTTOM = "mnbvcxz";

    /**
     * Filled once in the static block and only read afterwards. Each key is parsed as an index
     * into the name array built in validateOptimized, so the keys must stay "0", "1" and "2" and
     * match that array's order.
     */
    private static Map<String, List<String>> allSequencesMap = new HashMap<>();

    static {
        allSequencesMap.put("0", Stream.of(DIGIT_SEQUENCE, DIGIT_REVERSE_SEQUENCE).collect(Collectors.toList()));
        allSequencesMap.put("1", Stream.of(LETTER_SEQUENCE, LETTER_REVERSE_SEQUENCE).collect(Collectors.toList()));
        allSequencesMap.put("2", Stream.of(KEYBOARD_ROWS_TOP, KEYBOARD_REVERSE_TOP, KEYBOARD_ROWS_MIDDLE,
                KEYBOARD_REVERSE_MIDDLE, KEYBOARD_ROWS_BOTTOM, KEYBOARD_REVERSE_BOTTOM).collect(Collectors.toList()));
    }

    public SequentialPwdValidator(int maxSeqChars) {
        // Values below 1 are rejected, so the shortest run that can fail is two characters, when
        // maxSeqChars is 1.
        if (maxSeqChars < 1) {
            throw new IllegalArgumentException("must greater than 1");
        }
        this.maxSeqChars = maxSeqChars;
    }

    /**
     *
     * 校验密码是否符合描述中所提出的要求
     * <p> 描述：检查是否存在n个连续的数字，连续的字母，连续的键盘相邻字母
     *
     * @param password 待检测的密码
     * @return 密码是否合法，如果密码不合法，则返回错误原因
     */
    public ValidationResult validateOptimized(String password) {
        // Null, empty and whitespace-only input fails before any sequence is checked.
        if (StringUtils.isBlank(password)) {
            return new ValidationResult(false, "password is empty");
        }
        // Lowercasing lets uppercase letters match the lowercase sequence strings; digits are
        // unaffected.
        String lowerPassword = password.toLowerCase();
        String seqNumName = ResManager.loadKDString("正序和倒序数字", "SequentialPwdValidator_0", BOS_SVC_COMMON);
        String seqLetterName = ResManager.loadKDString("正序和倒序字母", "SequentialPwdValidator_1", BOS_SVC_COMMON);
        String keyboardName = ResManager.loadKDString("键盘相邻字母", "SequentialPwdValidator_2", BOS_SVC_COMMON);
        String[] allSequencesName = new String[] { seqNumName, seqLetterName, keyboardName };
        for (Map.Entry<String, List<String>> listEntry : allSequencesMap.entrySet()) {
            String type = listEntry.getKey();
            List<String> sequences = listEntry.getValue();
            for (String seq : sequences) {
                // Each direction is its own sequence string, so a descending run such as "cba" is
                // caught only by the reverse letter string.
                ValidationResult result = checkSequenceOptimized(lowerPassword, seq, allSequencesName[Integer.parseInt(type)]);
                if (!result.isValid()) {
                    return result;
                }
            }
        }
        return new ValidationResult(true, "");
    }

    /**
     *
     * 校验 lowerPassword 是否存在 n 个连续的字符，如果存在则密码不合法
     *
     * @param password 待校验的密码
     * @param sequence 连续字符串，例如 DIGIT_SEQUENCE
     * @return 校验结果，如果密码不合法，则结果中包含错误原因
     */
    private ValidationResult checkSequenceOptimized(String password, String sequence, String sequenceName) {
        // 将字符和位置的对应关系封装到Map中
        Map<Character, Integer> charToPosition = new HashMap<>(16);
        for (int i = 0; i < sequence.length(); i++) {
            // Maps each character to its index in this sequence. Every shown sequence holds each
            // character once, so each position is unique.
            charToPosition.put(sequence.charAt(i), i);
        }
        int consecutiveCount = 0;
        // Starts at 1 so each step compares a character with the one before it; a one-character
        // password has no steps and passes.
        for (int i = 1; i < password.length(); i++) {
            char currentChar = password.charAt(i);
            char previousChar = password.charAt(i - 1);

            // 利用Map的get方法O(1)时间复杂度判断是否为连续字符
            Integer currentPos = charToPosition.get(currentChar);
            Integer previousPos = charToPosition.get(previousChar);

            // previousPos + 1 is an int, so the Integer is unboxed and compared by value. The
            // sequences do not wrap: '9' then '0' is not a step, because no position 10 exists.
            // Example with maxSeqChars 2 and the letter sequence: "xab3def" counts a→b as 1 and
            // resets at b→3; then d→e is 1 and e→f is 2, so the check fails and the message
            // reports 3 characters.
            if (currentPos != null && previousPos != null &&
                    currentPos == previousPos + 1) {
                consecutiveCount++;
                if (consecutiveCount >= maxSeqChars) {
                    return new ValidationResult(false, String.format(ResManager.loadKDString("不能包含%1$s位%2$s",
                            "SequentialPwdValidator_3", BOS_SVC_COMMON, new Object[0]), maxSeqChars + 1, sequenceName));
                }
            } else {
                // Any break, including a character outside this sequence, restarts the count, so a
                // run never spans a gap.
                consecutiveCount = 0;
            }
        }
        return new ValidationResult(true, "");
    }

    /**
     *
     * 描述：校验结果实体，记录密码校验是否通过，以及失败原因
     */
    public static class ValidationResult {
        private boolean valid;
        private String message;

        /**
         * Package-private, so results are created only inside this package; a passing result
         * always carries an empty message.
         */
        ValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }

        public boolean isValid() {
            return valid;
        }

        public String getMessage() {
            return message;
        }
    }
}
