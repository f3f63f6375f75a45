package com.wellerix.nav.core.annotations;

import com.wellerix.nav.core.model.EntityType;
import com.wellerix.nav.core.model.SourceType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity class that is stored as a Solr document. {@link #type()} is the document's
 * internal type; the source and entity types name the (source type, entity type) pairs whose
 * documents without an internal type are read back with this class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Searchable {

  String type();

  String logicalName() default "";

  SourceType[] sourceTypes() default {};

  EntityType[] entityTypes() default {};

  String displayName() default "";

  String description() default "";
}
