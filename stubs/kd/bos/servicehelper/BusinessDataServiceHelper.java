package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's BusinessDataServiceHelper: loads whole rows, with their entries, from
 * the in-memory rows of EntityMetadataCache.
 */
public class BusinessDataServiceHelper {

    /**
     * @return the first row that matches every filter, or null
     */
    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        for (DynamicObject row : EntityMetadataCache.rows(entityName)) {
            if (QueryServiceHelper.matches(filters, path -> QueryServiceHelper.read(row, null, null, path))) {
                return row;
            }
        }
        return null;
    }

    /**
     * @return the rows found, by the requested id
     */
    public static Map<Object, DynamicObject> loadFromCache(Object[] ids, String entityName) {
        Map<Object, DynamicObject> rows = new HashMap<>();
        for (Object id : ids) {
            DynamicObject row = loadSingleFromCache(entityName, new QFilter("id", "=", id).toArray());
            if (row != null) {
                rows.put(id, row);
            }
        }
        return rows;
    }
}
