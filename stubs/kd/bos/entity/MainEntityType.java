package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

/**
 * Stand-in for the platform's MainEntityType: an entity's name and fields.
 */
public class MainEntityType {
    private final String name;
    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public MainEntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getAllFields() {
        return fields;
    }

    public MainEntityType addField(String fieldName) {
        fields.put(fieldName, new FieldProp(fieldName, this));
        return this;
    }

    /**
     * Declares a field that refers to a row of the entity baseEntityId.
     */
    public MainEntityType addBasedataField(String fieldName, String baseEntityId) {
        fields.put(fieldName, new BasedataProp(fieldName, this, baseEntityId));
        return this;
    }
}
