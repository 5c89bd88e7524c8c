package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's BasedataProp: a field that refers to a row of another entity.
 */
public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, MainEntityType parent, String baseEntityId) {
        super(name, parent);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
