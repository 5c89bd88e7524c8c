package kd.bos.dataentity.utils;

/**
 * Stand-in for the platform's StringUtils.
 */
public class StringUtils {

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
