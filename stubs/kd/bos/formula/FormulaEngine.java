// Stand-in for the host platform's formula engine: evaluates an expression with the given
// variables, handing on to commons-jexl3 (lenient: a missing value counts as null).
package kd.bos.formula;

import java.util.Map;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.MapContext;

public class FormulaEngine {
    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();

    public static Object execExcelFormula(String expression, Map<String, Object> variables) {
        return JEXL.createExpression(expression).evaluate(new MapContext(variables));
    }
}
