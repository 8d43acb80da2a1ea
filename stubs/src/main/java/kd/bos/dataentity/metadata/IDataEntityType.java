// Stand-in for the platform: the type of a data entity (name, alias = table, properties, primary key).
package kd.bos.dataentity.metadata;

import java.util.List;

public interface IDataEntityType extends IMetadata {

    /** The table that stores the entity; blank when not stored. */
    String getAlias();

    List<? extends IDataEntityProperty> getProperties();

    /** Property by name, matched without regard to case; null when absent. */
    IDataEntityProperty getProperty(String name);

    ISimpleProperty getPrimaryKey();
}
