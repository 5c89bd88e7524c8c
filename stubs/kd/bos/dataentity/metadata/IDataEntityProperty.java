package kd.bos.dataentity.metadata;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the platform's IDataEntityProperty: a field of an entity type.
 */
public interface IDataEntityProperty {

    String getName();

    /**
     * @return the type that holds the field
     */
    MainEntityType getParent();
}
