package kd.bd.macc.common.utils;

import java.util.Map;

/**
 * 空值判断工具
 */
public class CadEmptyUtils {

    /**
     * @return true when the id is null or 0
     */
    public static boolean isEmpty(Long value) {
        return value == null || value == 0L;
    }

    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
