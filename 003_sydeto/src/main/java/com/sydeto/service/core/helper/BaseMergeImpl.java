/*
 * Merges a detached entity while keeping its bidirectional one-to-many child collections in step
 * with the managed copy. mergeBirectionalEntity loads the managed instance and walks the JPA
 * metamodel of the class and its supertypes. Each mappedBy collection that passes the cascade
 * checks goes to processOneToMany, which persists new children, recursively merges known ones and
 * drops missing ones, setting back-references through reflection. Only after that is the detached
 * entity itself merged.
 */
package com.sydeto.service.core.helper;

import com.sydeto.persistence.BaseEntity;
import com.sydeto.persistence.custom.BaseCustomEntity;
import com.sydeto.service.core.exception.IllegalArgumentApiException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.EntityManager;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.metamodel.Attribute;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.IdentifiableType;
import javax.persistence.metamodel.Metamodel;
import javax.persistence.metamodel.PluralAttribute;

public class BaseMergeImpl {

    /**
     * Merges a detached entity, synchronizing its bidirectional one-to-many
     * children with the managed instance.
     */
    @SuppressWarnings("unchecked")
    public static <T extends BaseEntity> T mergeBirectionalEntity(EntityManager em, Class<T> clazz, T model) {
        
        // An entity never stored has no managed copy to reconcile, so it is persisted and returned
        // with no collection processing.
        if (!model.isPersisted()) {
            BaseServiceImpl.persistEntity(em, model);
            return model;
        }
        
        // Already managed by this EntityManager, so its state is tracked and no merge is needed.
        if (em.contains(model)) {
            return model;
        }

        Metamodel metamodel = em.getMetamodel();
        
        // The managed instance is loaded by id, and processOneToMany edits its collections in
        // place before the final merge.
        T managed = (T) BaseServiceImpl.findEntityById(em, clazz, model.getId());
        IdentifiableType<?> entityType = (IdentifiableType<?>) metamodel.entity(clazz);
        // getDeclaredPluralAttributes covers only one level, so the loop climbs getSupertype until
        // null to reach inherited collections.
        while( true ){
            for (PluralAttribute<?,?,?> pa:entityType.getDeclaredPluralAttributes()) {

                if (pa.getPersistentAttributeType() == Attribute.PersistentAttributeType.ONE_TO_MANY) {
                    if (checkOneToMany(metamodel, pa)) {
                        processOneToMany(em, pa, managed, model);
                    }
                }
            }
            entityType = entityType.getSupertype();
            if (entityType == null){
                break;
            }
        }

        T mergedEntity;
        // Custom entities go through mergeCustomEntity; the caller gets the instance returned by
        // the merge, not model.
        if (BaseCustomEntity.class.isAssignableFrom(clazz)) {
            mergedEntity = (T) BaseServiceImpl.mergeCustomEntity(em, (BaseCustomEntity)(Object)model, clazz);
        } else {
            mergedEntity = (T) BaseServiceImpl.mergeEntity(em, model, clazz);
        }
        return mergedEntity;
        
    }
    
    /**
     * Returns true only for the inverse side of a bidirectional relation (non-empty mappedBy).
     * Before that it rejects Map collections, an ALL or MERGE cascade on the collection, and any
     * cascade on the child's ManyToOne.
     */
    private static boolean checkOneToMany(Metamodel metamodel, PluralAttribute<?,?,?> pa) {

        OneToMany oneToMany = getAnnotation(pa, OneToMany.class);

        if (!oneToMany.mappedBy().isEmpty()) {
            if (pa.getCollectionType()==PluralAttribute.CollectionType.MAP) {
                throw new IllegalArgumentApiException("Map interface is not supported");
            }
            
            checkOneToManyCascade(pa, oneToMany);

            Class<?> targetEntityClass = oneToMany.targetEntity();
            // targetEntity is void.class when the annotation leaves it out, so the collection's
            // element type is used instead.
            if (targetEntityClass==void.class) {
                targetEntityClass = pa.getElementType().getJavaType();
            }
            EntityType<?> targetEntity = metamodel.entity(targetEntityClass);
            Attribute<?,?> attr = targetEntity.getAttribute(oneToMany.mappedBy());
            ManyToOne manyToOne = getAnnotation(attr, ManyToOne.class);
            
            checkManyToOneCascade(attr, manyToOne);
            
            return true;
        }
        return false;
    }
    
    private static void checkOneToManyCascade(Attribute<?,?> attr, OneToMany oneToMany) {
        // EnumSet.copyOf throws on an empty collection, hence the early return. For example,
        // {PERSIST, REMOVE} passes, while {MERGE} throws, naming the declaring type, Java type and
        // attribute.
        if (oneToMany.cascade().length==0) {
            return;
        }
        EnumSet<CascadeType> cascadeSet = EnumSet.copyOf(Arrays.asList(oneToMany.cascade()));
        if (cascadeSet.contains(CascadeType.ALL) || cascadeSet.contains(CascadeType.MERGE)) {
            throw new IllegalArgumentApiException(attr.getDeclaringType().getJavaType() + "/" + attr.getJavaType() + "/" + attr.getName());
        }
    } 
    
    private static void checkManyToOneCascade(Attribute<?,?> attr, ManyToOne manyToOne) {
        if (manyToOne.cascade().length==0) {
            return;
        }
        throw new IllegalArgumentApiException(attr.getDeclaringType().getJavaType() + "/" + attr.getJavaType() + "/" + attr.getName()
                + "/" + Arrays.toString(manyToOne.cascade()) + " not portable!"); 
    } 
    
    @SuppressWarnings("unchecked")
    private static <T extends Annotation> T getAnnotation(Attribute<?,?> attr, Class<T> annotation) {        
        T anno;
        if (attr.getJavaMember() instanceof Field) {
            Field field = (Field)attr.getJavaMember();
            anno = field.getAnnotation(annotation);
        } else {
            Method method = (Method)attr.getJavaMember();
            anno = method.getAnnotation(annotation);
        }
        return anno;
    }
    
    /**
     * Writes parent into the child attribute named by mappedBy, either through the field or by
     * invoking the method with parent as its only argument; any reflection failure is wrapped with
     * the member and the error.
     */
    private static void setParent(Metamodel metamodel, PluralAttribute<?,?,?> pa, BaseEntity child, BaseEntity parent) {
        OneToMany oneToMany = getAnnotation(pa, OneToMany.class);
        Class<?> targetEntityClass = oneToMany.targetEntity();
        if (targetEntityClass==void.class) {
            targetEntityClass = pa.getElementType().getJavaType();
        }
        EntityType<?> targetEntity = metamodel.entity(targetEntityClass);
        Attribute<?,?> attr = targetEntity.getAttribute(oneToMany.mappedBy());
        Member member = attr.getJavaMember();
        
        try {
            if (member instanceof Field) {
                Field field = (Field)member;
                field.setAccessible(true);
                field.set(child, parent);
            } else {
                Method method = (Method)member;
                method.setAccessible(true);
                method.invoke(child,parent);
            }
        } catch(Exception e) {
            throw new IllegalArgumentApiException(member + "/" + e);
        }
    }
    
    
    
    @SuppressWarnings("unchecked")
    private static Collection<BaseEntity> getCollection(BaseEntity model, Member member) {
        try {
            Collection<BaseEntity> collection;
            if (member instanceof Field) {
                Field field = (Field)member;
                field.setAccessible(true);
                collection = (Collection<BaseEntity>)field.get(model);
            } else {
                Method method = (Method)member;
                method.setAccessible(true);
                collection = (Collection<BaseEntity>)method.invoke(model);
            }
            // A null collection is read as an empty list, so the loops in processOneToMany need no
            // null checks.
            if (collection==null) {
                collection = Collections.<BaseEntity>emptyList();
            }
            return collection;
        } catch (Exception e) {
            throw new IllegalArgumentApiException(e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends BaseEntity> void processOneToMany(EntityManager em, PluralAttribute<?,?,?> pa, T oldModel, T newModel) {
        Collection<BaseEntity> oldCollection = getCollection(oldModel, pa.getJavaMember());
        Collection<BaseEntity> newCollection = getCollection(newModel, pa.getJavaMember());
        
        // Managed children by id; entries still left after the loop are the children that the
        // detached side no longer holds.
        Map<Long,BaseEntity> old = new HashMap<Long,BaseEntity>();
        for (BaseEntity e:oldCollection) {
            old.put(e.getId(), e);
        }

        // persist new children, merge existing ones, reject unknown ones
        for (BaseEntity e:newCollection) {
            if (!e.isPersisted()) {
                // add new to old
                setParent(em.getMetamodel(), pa, e, oldModel);
                oldCollection.add(e);
                // persist
                BaseServiceImpl.persistEntity(em, e);
            } else if (old.containsKey(e.getId())) {
                setParent(em.getMetamodel(), pa, e, oldModel);
                // Removing the id sends a second copy of the same child to the exception branch.
                old.remove(e.getId());
                // Recursive, so the child's own bidirectional collections are synchronized the
                // same way.
                mergeBirectionalEntity(em, (Class<BaseEntity>)pa.getElementType().getJavaType(), e);
            } else {
                // A persisted child that is absent from the managed collection is rejected.
                throw new IllegalArgumentApiException();
            }
        }
        
        // drop children missing from the new collection
        oldCollection.removeAll(old.values());
    }        
    
}
