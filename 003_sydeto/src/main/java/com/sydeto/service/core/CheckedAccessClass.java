/*
 * Marker annotation for types, kept at runtime and marked @Inherited, so reflection on a subclass
 * also finds it.
 */
package com.sydeto.service.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE })
@Inherited
public @interface CheckedAccessClass {

}
