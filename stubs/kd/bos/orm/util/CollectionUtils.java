// Stand-in for the ORM's collection helpers: the same as kd.bos.util.CollectionUtils.
package kd.bos.orm.util;

public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
