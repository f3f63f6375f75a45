package com.wellerix.nav.core.annotations;

import com.wellerix.nav.search.SchemaField;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Maps a bean getter of a {@link Searchable} entity to a Solr schema field. The value is read back
 * through the setter of the same property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Field {

  SchemaField value();

  String name() default "";

  String type() default "";

  boolean visible() default true;
}
