// Stand-in for the platform's MetadataServiceHelper: an entity's type is its name.
package kd.bos.servicehelper;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MetadataServiceHelper {

    public static DynamicObjectType getDataEntityType(String entity) {
        return new DynamicObjectType(entity);
    }
}
