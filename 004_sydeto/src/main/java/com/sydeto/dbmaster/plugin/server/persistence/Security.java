/*
 * Keeps one shared Security instance whose two locale methods both return the JVM default locale.
 * It also declares two runtime-retained annotations for types and methods.
 */
package com.sydeto.dbmaster.plugin.server.persistence;

import com.sydeto.dbmaster.core.Permission;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Locale;

public class Security {

   private static final Security instance = new Security();

   public static Security instance() {
      return instance;
   }

   
   private Security() {
   }
   
   public Locale getLocale() {
       return Locale.getDefault();
   }
   
   public Locale getLocaleOrDefault() {
       return Locale.getDefault();
   }
   
   /**
    * admin and createProject default to false and roles to an empty array, so a bare annotation
    * sets none of them.
    */
   @Deprecated
   @Target({ ElementType.TYPE, ElementType.METHOD })
   @Retention(RetentionPolicy.RUNTIME)
   public @interface CheckedAccessLegacy {
       public boolean admin() default false;
       public boolean createProject() default false;
       public Permission.Role[] roles() default {};
   }

   @Target({ ElementType.TYPE, ElementType.METHOD })
   @Retention(RetentionPolicy.RUNTIME)
   public @interface UncheckedAccessLegacy {
   }   
   
}
