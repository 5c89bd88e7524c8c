package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's FieldProp: a plain field.
 */
public class FieldProp implements IDataEntityProperty {
    private final String name;
    private final MainEntityType parent;

    public FieldProp(String name, MainEntityType parent) {
        this.name = name;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public MainEntityType getParent() {
        return parent;
    }
}
