package com.sydeto.service.core;

import com.sydeto.dbmaster.core.Permission.Role;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read by the service interceptor: the current user needs one of the roles in the current project,
 * or to be an administrator (admin), or to be allowed to create projects (createProject).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CheckedAccess {
    Role[] roles() default {};

    boolean admin() default false;

    boolean createProject() default false;
}
