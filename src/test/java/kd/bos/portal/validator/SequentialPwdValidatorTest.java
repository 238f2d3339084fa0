/*
 * Checks SequentialPwdValidator, which refuses runs of ascending or descending digits or letters,
 * or of adjacent keyboard letters, that are longer than the limit given to its constructor.
 * check() also asserts that a result is valid exactly when its message is empty.
 */
package kd.bos.portal.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SequentialPwdValidatorTest {

    private static String check(int max, String password) {
        SequentialPwdValidator.ValidationResult result = new SequentialPwdValidator(max).validateOptimized(password);
        assertEquals(result.isValid(), result.getMessage().isEmpty());
        return result.getMessage();
    }

    @Test
    void rejectsRunsLongerThanTheLimit() {
        // With limit 2, "123" and "321" both fail, and letter runs fail whatever their case, as
        // "DeF" shows.
        assertEquals("不能包含3位正序和倒序数字", check(2, "x123y"));
        assertEquals("不能包含3位正序和倒序数字", check(2, "x321y"));
        assertEquals("不能包含3位正序和倒序字母", check(2, "1DeF2"));
        assertEquals("不能包含3位正序和倒序字母", check(2, "1fed2"));
        assertEquals("不能包含4位键盘相邻字母", check(3, "9ASDF9"));
        assertEquals("不能包含3位键盘相邻字母", check(2, "1mnb1"));
        assertTrue(check(3, "x123y9abc").isEmpty());
        // "901ab" passes with limit 2: 9 to 0 is not counted as a step, so the longest run is two
        // characters.
        assertTrue(check(2, "901ab").isEmpty());
        // A blank password is invalid even with a limit of 1, and a limit of 0 is refused by the
        // constructor.
        assertFalse(new SequentialPwdValidator(1).validateOptimized(" ").isValid());
        assertThrows(IllegalArgumentException.class, () -> new SequentialPwdValidator(0));
    }
}
