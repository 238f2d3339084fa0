// Stand-in for the host platform's filter builder: checks each condition field path against the
// entity (through references and entries; unknown -> KDException), gives every path a variable and
// builds the condition as one JEXL expression over those variables (see FormulaEngine).
package kd.bos.entity.filter;

import java.util.Collection;
import java.util.stream.Collectors;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

/**
 * Only buildFilter checks paths; buildFilterScript ignores the first row's logic and joins the
 * rest in order: A, or B, and C give (A) || (B) && (C), which JEXL groups as A || (B && C). "in"
 * becomes =~, JEXL's membership test against the list literal.
 */
public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final FilterObject filterObject = new FilterObject();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter() {
        for (Object[] row : condition.rows) {
            String path = (String) row[1];
            check(entityType, path.split("\\."), 0);
            filterObject.fields.put(variable(path), new FilterField(path));
        }
    }

    public FilterObject getFilterObject() {
        return filterObject;
    }

    public String[] buildFilterScript() {
        StringBuilder script = new StringBuilder();
        for (Object[] row : condition.rows) {
            if (script.length() > 0) {
                script.append("or".equalsIgnoreCase((String) row[0]) ? " || " : " && ");
            }
            String op = ((String) row[2]).trim().toLowerCase();
            script.append('(').append(variable((String) row[1])).append(' ')
                    .append("=".equals(op) ? "==" : "in".equals(op) ? "=~" : op).append(' ')
                    .append(literal(row[3])).append(')');
        }
        return new String[]{script.toString()};
    }

    private static void check(EntityType type, String[] parts, int pos) {
        if (!type.getProperties().containsKey(parts[pos])) {
            throw new KDException(new ErrorCode("bos.filterFieldNotFound", "filter field %s not found in %s"),
                    String.join(".", parts), type.getName());
        }
        if (pos == parts.length - 1) {
            return;
        }
        String ref = type.getRefEntity(parts[pos]);
        EntityType next = ref != null ? EntityMetadataCache.getDataEntityType(ref) : type.getEntry(parts[pos]);
        if (next == null) {
            throw new KDException(new ErrorCode("bos.filterFieldNotFound", "filter field %s not found in %s"),
                    String.join(".", parts), type.getName());
        }
        check(next, parts, pos + 1);
    }

    private static String variable(String path) {
        return "v_" + path.trim().replace('.', '_');
    }

    private static String literal(Object value) {
        if (value instanceof Collection) {
            return ((Collection<?>) value).stream().map(FilterBuilder::literal).collect(Collectors.joining(", ", "[", "]"));
        }
        if (value == null || value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
