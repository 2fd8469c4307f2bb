package kd.bos.util;

/**
 * String helpers of the util layer; the same rules as the data entity layer's.
 */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
