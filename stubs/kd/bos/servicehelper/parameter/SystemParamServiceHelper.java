package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.param.AppParam;

/**
 * Stand-in for the platform's SystemParamServiceHelper: the app parameters that the host stored.
 */
public class SystemParamServiceHelper {
    private static final Map<List<Object>, Object> PARAMETERS = new HashMap<>();

    /**
     * @return the value stored for the app id, view type, org, account book and key, or null
     */
    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return PARAMETERS.get(List.of(appParam, key));
    }

    public static void saveAppParameter(AppParam appParam, String key, Object value) {
        PARAMETERS.put(List.of(appParam, key), value);
    }
}
