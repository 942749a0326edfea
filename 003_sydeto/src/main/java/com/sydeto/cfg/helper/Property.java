/*
 * Marks interface methods for CfgInterfaceProxy: value names the property key, and optional
 * switches reads to a null default and allows null on write. Runtime retention lets reflection see
 * it.
 */
package com.sydeto.cfg.helper;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface Property {
    String value();
    boolean optional() default false;
}
