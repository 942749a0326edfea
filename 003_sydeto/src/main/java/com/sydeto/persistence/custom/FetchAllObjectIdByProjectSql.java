package com.sydeto.persistence.custom;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Native SQL that selects the ids of a project's entities of the annotated type (:projectId).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FetchAllObjectIdByProjectSql {
    String value() default "";
}
