/*
 * Decides in memory whether one DynamicObject satisfies a FilterCondition. FilterBuilder turns the
 * condition into an expression and a set of filter fields. Each field's dotted property path is
 * walked on the data object to collect all of its values, fanning out across entry collections and
 * multilingual strings. assembleVariableList expands these values into every combination of one
 * value per field. FormulaEngine then evaluates the expression once per combination, and the
 * result is true as soon as any combination matches.
 */
package kd.bos.svc.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class SvcConditionMatcher {
    private static final Log logger = LogFactory.getLog(SvcConditionMatcher.class);

    /**
     * 是否满足过滤条件
     *
     * @param filterCondition 过滤条件
     * @param dataInfo   用于校验过滤条件的单据数据
     * @return 是否满足过滤条件，满足返回true，否则返回false
     */
    public static boolean isMatchFilterConditions(FilterCondition filterCondition, DynamicObject dataInfo) {
        try {
            // The data's type must be a MainEntityType; otherwise the cast fails, and the catch
            // below logs and rethrows the error.
            FilterBuilder filterBuilder = new FilterBuilder((MainEntityType) dataInfo.getDataEntityType(), filterCondition);
            filterBuilder.buildFilter();
            Map<String, FilterField> allFilterFields = filterBuilder.getFilterObject().getAllFilterFields();
            // 过滤字段名--单据属性名 映射map
            Map<String, String> allFullFieldName = getAllFullFieldNameMap(allFilterFields);
            String[] filterScript = filterBuilder.buildFilterScript();
            // Only the first element of the built script is evaluated.
            String expression = filterScript[0];
            List<Map<String, Object>> variableList = getVariableList(allFullFieldName, dataInfo);
            // With no filter fields, or no field path that could be split, the list is null and
            // the result is false without evaluation.
            if (CollectionUtils.isEmpty(variableList)) {
                return false;
            }
            for (Map<String, Object> variableMap : variableList) {
                // The formula must yield a Boolean; the loop stops at the first combination that
                // yields true.
                Boolean execResult = (Boolean) FormulaEngine.execExcelFormula(expression, variableMap);
                if (execResult) {
                    return true;
                }
            }
        } catch (Exception e) {
            // The exception is logged here and rethrown unchanged, so callers still receive it.
            logger.error(e);
            throw e;
        }
        return false;
    }

    private static Map<String, String> getAllFullFieldNameMap(Map<String, FilterField> allFilterFields) {
        // 非空校验
        if (allFilterFields == null || allFilterFields.isEmpty()) {
            return Collections.emptyMap();
        }
        Map<String, String> allFullField = new HashMap<>(allFilterFields.size());
        for (Map.Entry<String, FilterField> fieldEntry : allFilterFields.entrySet()) {
            FilterField filterField = fieldEntry.getValue();
            // Maps each filter field name to its full dotted property path, for example
            // "entryentity.material.name".
            allFullField.put(fieldEntry.getKey(), filterField.getFullFieldName());
        }
        return allFullField;
    }

    private static List<Map<String, Object>> getVariableList(Map<String, String> allFullFieldName, DynamicObject dataInfo) {
        if (allFullFieldName == null || allFullFieldName.isEmpty()) {
            return null;
        }
        // 过滤字段名--字段值列表 映射表
        Map<String, List<Object>> fieldValuesMap = new HashMap<>(allFullFieldName.size());
        for (Map.Entry<String, String> stringEntry : allFullFieldName.entrySet()) {
            // 过滤字段名
            String filterField = stringEntry.getKey();
            // 过滤字段名对应的单据属性名
            String fullField = stringEntry.getValue();
            // A blank path leaves that field out of the variables entirely.
            if (StringUtils.isBlank(fullField)) {
                continue;
            }
            // 拆分单据属性名
            String[] splitField = StringUtils.split(fullField, ".");
            // The list is empty when the first segment is not a property of the object's type; the
            // field is then bound to null.
            fieldValuesMap.put(filterField, getFieldValues(splitField, 0, dataInfo));
        }
        return buildVariableList(fieldValuesMap);
    }

    /**
     * 根据变量名--变量值列表，构建变量列表
     *
     * @param fieldValuesMap：变量名--变量值列表 映射表
     * @return 变量列表
     */
    private static List<Map<String, Object>> buildVariableList(Map<String, List<Object>> fieldValuesMap) {
        if (fieldValuesMap == null || fieldValuesMap.isEmpty()) {
            return null;
        }
        List<Map<String, Object>> variableList = new ArrayList<>();
        // A single map is mutated throughout the recursion; each finished combination is stored as
        // a copy.
        Map<String, Object> variableMap = new HashMap<>(fieldValuesMap.size());
        List<Map.Entry<String, List<Object>>> fieldValuesEntry = new ArrayList<>(fieldValuesMap.entrySet());
        assembleVariableList(fieldValuesEntry, 0, variableMap, variableList);
        return variableList;
    }

    /**
     * Builds a depth-first cartesian product: position pos binds each value of its field in turn,
     * and the recursion fills the later fields. For A=[1,2] and B=[x], the result is {A=1,B=x} and
     * {A=2,B=x}. The number of maps equals the product of the list sizes, with each empty list
     * counting as one.
     */
    private static void assembleVariableList(List<Map.Entry<String, List<Object>>> fieldValuesEntry, int pos,
                                             Map<String, Object> variableMap, List<Map<String, Object>> variableList) {
        if (pos < 0 || pos >= fieldValuesEntry.size()) {
            return;
        }
        Map.Entry<String, List<Object>> fieldListEntry = fieldValuesEntry.get(pos);
        List<Object> valueList = fieldListEntry.getValue();
        // 值为空，则直接赋值null，继续下一次递归
        if (CollectionUtils.isEmpty(valueList)) {
            // An empty field still gets a null binding, so the expression has the variable and the
            // other fields still produce their combinations.
            variableMap.put(fieldListEntry.getKey(), null);
            if (pos == fieldValuesEntry.size() - 1) {
                variableList.add(new HashMap<>(variableMap));
            } else {
                assembleVariableList(fieldValuesEntry, pos + 1, variableMap, variableList);
            }
            return;
        }
        // 值列表不为空，则依次赋值各个值，并开启下一次递归
        // 如果已经是最后一个字段，则不需要调用递归函数
        if (pos == (fieldValuesEntry.size() - 1)) {
            for (Object fieldValue : valueList) {
                variableMap.put(fieldListEntry.getKey(), fieldValue);
                // The copy is required because later iterations overwrite variableMap.
                variableList.add(new HashMap<>(variableMap));
            }
        } else {
            for (Object fieldValue : valueList) {
                variableMap.put(fieldListEntry.getKey(), fieldValue);
                assembleVariableList(fieldValuesEntry, pos + 1, variableMap, variableList);
            }
        }
    }

    /**
     * 根据字段名 从单据数据获取字段属性值列表
     *
     * @param splitField 待获取属性的字段名
     * @param pos        当前数组索引
     * @param dataInfo   单据数据
     * @return 字段值列表
     */
    private static List<Object> getFieldValues(String[] splitField, int pos, DynamicObject dataInfo) {
        if (splitField == null || pos < 0 || pos >= splitField.length) {
            return null;
        }
        // The property is looked up by name on this object's own type, so each level resolves
        // against the nested object's type; an unknown name returns an empty list.
        IDataEntityProperty property = dataInfo.getDynamicObjectType().getProperties().get(splitField[pos]);
        if (property == null) {
            return new ArrayList<>();
        }
        List<Object> fieldValues = new ArrayList<>();
        Object fieldValue = dataInfo.get(splitField[pos]);
        // 如果达到最后一个字段
        if (pos == (splitField.length - 1)) {
            // 多语类型取各语言的值，其他直接放入字段值列表
            fieldValues.addAll(getLastFieldValues(fieldValue));
            return fieldValues;
        }
        // 如果字段属性值本身是单据数据，那么递归获取下一级字段值
        if (fieldValue instanceof DynamicObject) {
            // A reference to another object is followed, and the next segment is resolved on it.
            List<Object> values = getFieldValues(splitField, pos + 1, (DynamicObject) fieldValue);
            fieldValues.addAll(values);
        }
        // 如果字段属性值本身是多语数据，那么放入各语言的值
        else if (fieldValue instanceof ILocaleString) {
            // A multilingual value at an intermediate segment contributes all of its language
            // values, and the remaining segments are ignored.
            ILocaleString localeString = (ILocaleString) fieldValue;
            fieldValues.addAll(localeString.values());
        }
        // 如果字段属性值本身是单据数据集，那么依次循环获取
        else if (fieldValue instanceof DynamicObjectCollection) {
            // The same next segment is applied to every row, and the values are concatenated; an
            // entry with three rows yields up to three values.
            DynamicObjectCollection collection = (DynamicObjectCollection) fieldValue;
            int index = pos + 1;
            for (DynamicObject dynamicObject : collection) {
                List<Object> values = getFieldValues(splitField, index, dynamicObject);
                fieldValues.addAll(values);
            }
        }
        // Any other intermediate value, including null, yields an empty list.
        return fieldValues;
    }

    /**
     * A multilingual value expands to every language value; any other value, including null,
     * becomes a single element.
     */
    private static List<Object> getLastFieldValues(Object fieldValue) {
        List<Object> values = new ArrayList<>();
        if (fieldValue instanceof ILocaleString) {
            values.addAll(((ILocaleString) fieldValue).values());
            return values;
        }
        values.add(fieldValue);
        return values;
    }

}
