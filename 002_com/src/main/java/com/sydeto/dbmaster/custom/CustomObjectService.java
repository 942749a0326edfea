/*
 * Declares the operations on custom object types and their objects: finding a type by id or name,
 * creating, updating and deleting types and objects, finding an object by id, and paging the
 * objects of a named type.
 */
package com.sydeto.dbmaster.custom;

import com.sydeto.service.core.QueryRequest;
import com.sydeto.service.core.Slice;

import java.util.List;

/**
 * Custom object types of the current project and their objects.
 */
public interface CustomObjectService {

    /**
     * The key fields of the custom object type named.
     */
    List<CustomFieldConfig> findKeyFieldFor(String clazz);

    CustomObjectTypeEntity findCustomObjectTypeById(long id);

    CustomObjectTypeEntity findCustomObjectTypeByName(String name);

    CustomObjectTypeEntity createCustomObjectType(CustomObjectTypeEntity entity);

    CustomObjectTypeEntity updateCustomObjectType(CustomObjectTypeEntity entity);

    void deleteCustomTypeObject(CustomObjectTypeEntity entity);

    CustomObjectEntity createCustomObject(CustomObjectEntity entity);

    CustomObjectEntity updateCustomObject(CustomObjectEntity entity);

    void deleteCustomObject(CustomObjectEntity entity);

    Slice<CustomObjectEntity> getCustomObjectSlice(String clazz, QueryRequest request);

    /**
     * Same paging of a type's objects as the variant above, additionally given a long key value.
     */
    Slice<CustomObjectEntity> getCustomObjectSlice(String clazz, long key, QueryRequest request);

    CustomObjectEntity findObjectById(long id);
}
