/*
 * Collects the string keys for extended print parameters: paging, margins, template format,
 * sheets, Excel creation, total-page calculation, permission checks and print-count filtering. The
 * key values mix lowercase and camelCase spellings, so callers should use these constants rather
 * than retyping the keys.
 */
package kd.bos.print.core;

public class ExtParamKeys {
	public static final String TURN_OFF_PAGING = "turnoffpaging";
	public static final String REMOVE_MARGIN = "removemargin";
	public static final String TEMPLATE_FORMAT = "templateformat";
	public static final String SHEETS = "sheets";
	public static final String EXCEL_CREATE_TYPE = "excelcreatetype";
	public static final String CALCULATE_TOTAL_PAGE = "calculateTotalPage";
	public static final String PERM_ID = "permId";
	public static final String SKIP_CHECK_PERM = "skipCheckPerm";
	public static final String EXCEL_MIN_H = "excelminh";
	public static final String PRINT_CONDITION_WITH_PCFIELD = "withpcfield";
	public static final String PRINT_CONDITION_VEND_PRINT_COUNT = "vendprintcount";
	public static final String PRINT_SKIP_PCFILTER = "bos_print_skip_pcfilter";
}
