package com.sydeto.persistence.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the entity type under which an entity's custom field values are stored (ENTITY_TYPE);
 * an empty value means the simple class name.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CustomFieldDiscriminator {
    String value() default "";
}
