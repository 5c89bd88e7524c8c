package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the platform's QueryServiceHelper: queries over the in-memory rows of
 * EntityMetadataCache. The select list is "path [alias], ..."; a column is named by its alias, else
 * by its path, and a referenced row comes back as its id. A path that starts with an entry field
 * gives one result row per entry row, whose filters and columns read that entry.
 */
public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return new DataSet(query(entityName, selectFields, filters));
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        List<String[]> columns = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String[] column = field.trim().split("\\s+");
            columns.add(column);
            paths.add(column[0]);
        }
        for (QFilter filter : filters) {
            paths.addAll(filter.getProperties());
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : EntityMetadataCache.rows(entityName)) {
            String entryKey = paths.stream().map(path -> path.split("\\.")[0])
                    .filter(name -> row.get(name) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> entries = entryKey == null || row.getDynamicObjectCollection(entryKey).isEmpty()
                    ? Collections.singletonList(null) : row.getDynamicObjectCollection(entryKey);
            for (DynamicObject entry : entries) {
                if (!matches(filters, path -> read(row, entryKey, entry, path))) {
                    continue;
                }
                DynamicObject resultRow = new DynamicObject(null);
                for (String[] column : columns) {
                    Object value = read(row, entryKey, entry, column[0]);
                    resultRow.set(column[column.length - 1], value instanceof DynamicObject ? ((DynamicObject) value).get("id") : value);
                }
                result.add(resultRow);
            }
        }
        return result;
    }

    static boolean matches(QFilter[] filters, Function<String, Object> reader) {
        for (QFilter filter : filters) {
            if (!filter.test(reader)) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the value at the dotted path, reading the entry field entryKey as the row entry
     */
    static Object read(DynamicObject row, String entryKey, DynamicObject entry, String path) {
        String[] names = path.split("\\.");
        Object value = names[0].equals(entryKey) ? entry : row.get(names[0]);
        for (int i = 1; i < names.length && value instanceof DynamicObject; i++) {
            value = ((DynamicObject) value).get(names[i]);
        }
        return value;
    }
}
