package kd.bos.orm.util;

/**
 * String helpers of the ORM layer; the same rules as the data entity layer's.
 */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
