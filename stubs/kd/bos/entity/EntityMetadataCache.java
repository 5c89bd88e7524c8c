package kd.bos.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the platform's metadata cache. It also holds the in-memory rows of each registered
 * entity, which the host saves and the stand-in's query helpers read.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, List<DynamicObject>> ROWS = new ConcurrentHashMap<>();

    /**
     * @return the registered type, null for an unknown entity
     */
    public static MainEntityType getDataEntityType(String name) {
        return TYPES.get(name);
    }

    /**
     * Registers the type with no rows, dropping those of a type registered before under its name.
     */
    public static void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
        ROWS.put(type.getName(), new CopyOnWriteArrayList<>());
    }

    public static void save(DynamicObject row) {
        rows(row.getDataEntityType().getName()).add(row);
    }

    public static List<DynamicObject> rows(String name) {
        List<DynamicObject> rows = ROWS.get(name);
        if (rows == null) {
            throw new IllegalArgumentException("unknown entity " + name);
        }
        return rows;
    }
}
