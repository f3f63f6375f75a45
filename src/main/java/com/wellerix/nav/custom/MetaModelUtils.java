/*
 * Builds the built-in metadata model: the default package, the default namespace, and one
 * metaclass for each class carrying the Searchable annotation. All of them use one constant as
 * name or creator and one fixed creation instant, so the default package and the default namespace
 * share a name. getDefaultClasses turns each annotation's type, display name and description into
 * a MetaClass placed in the given package, leaving out types whose Searchable type matches a short
 * excluded list.
 */
package com.wellerix.nav.custom;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.CustomEntity;
import com.wellerix.nav.core.model.Entity;
import com.wellerix.nav.core.model.GenericEntity;
import com.wellerix.nav.core.model.Source;
import com.wellerix.nav.core.model.custom.MetaClass;
import com.wellerix.nav.core.model.custom.MetaClassPackage;
import com.wellerix.nav.core.model.custom.Namespace;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Instant;
import org.reflections.Reflections;

public final class MetaModelUtils {

  private static final String DEFAULT_USER = "nav";
  private static final Instant DEFAULT_DATE = Instant.parse("2016-01-01T00:00:00Z");

  static MetaClassPackage createDefaultPackage() {
    MetaClassPackage defaultPackage = new MetaClassPackage();
    defaultPackage.setName(DEFAULT_USER);
    defaultPackage.setDisplayName("Navigator");
    defaultPackage.setDescription("Default Navigator Metadata Class Package for " +
        "Hadoop metadata entities like HDFS files/directories, MR jobs, etc.");
    defaultPackage.setCreator(DEFAULT_USER);
    defaultPackage.setCreatedDate(DEFAULT_DATE.getMillis());
    defaultPackage.setDefaultPackage(true);
    return defaultPackage;
  }

  /**
   * Scans classes under com.wellerix.nav on the classpath for Searchable and makes one MetaClass
   * for each annotated type, skipping the reserved ones. This runs once, when the registry's
   * static defaults are built.
   */
  static Collection<MetaClass> getDefaultClasses(MetaClassPackage defaultPackage) {
    // Scanning is limited to the com.wellerix.nav prefix; annotated types outside it are not
    // picked up.
    Reflections reflections = new Reflections("com.wellerix.nav");
    Set<Class<?>> searchables = reflections.getTypesAnnotatedWith(Searchable.class);

    Collection<MetaClass> classes = Lists.newArrayListWithExpectedSize(searchables.size());

    Set<String> reserved = reservedClasses();
    for (Class<?> searchable : searchables) {
      Searchable ann = searchable.getAnnotation(Searchable.class);
      // Exclusion compares annotation type strings, not Class objects, so any class whose
      // Searchable type equals an excluded one is dropped too.
      if (reserved.contains(ann.type())) {
        continue;
      }
      MetaClass metaClass = new MetaClass();
      metaClass.setPackageName(defaultPackage.getName());
      metaClass.setName(ann.type());
      metaClass.setCreator(DEFAULT_USER);
      metaClass.setCreatedDate(DEFAULT_DATE.getMillis());
      // Display name and description are set only when the annotation gives a non-empty value;
      // otherwise the MetaClass keeps its own default.
      if (StringUtils.isNotEmpty(ann.displayName())) {
        metaClass.setDisplayName(ann.displayName());
      }

      if (StringUtils.isNotEmpty(ann.description())) {
        metaClass.setDescription(ann.description());
      }
      classes.add(metaClass);
    }

    return classes;
  }

  private static Set<String> reservedClasses() {
    //XXX: if enough of a need of a reserved classes arises, will need to figure out a good
    //mechanism to achieve that. For now, manually have a list of classes that should not be
    //included in the default metadata class list.
    @SuppressWarnings("unchecked")
    Set<Class<? extends Entity>> classes = Sets.newHashSet(CustomEntity.class,
        GenericEntity.class, Source.class);

    Set<String> classNames = Sets.newHashSetWithExpectedSize(classes.size());

    for (Class<? extends Entity> klass : classes) {
      // Each listed class must carry Searchable, or getAnnotation returns null and this line
      // throws; reading the type from the annotation keeps the exclusion in step with it.
      classNames.add(klass.getAnnotation(Searchable.class).type());
    }
    return classNames;
  }

  /**
   * The name set here is the one MetaModelRegistry reserves against new namespaces and new
   * properties.
   */
  public static Namespace createDefaultNamespace() {
    Namespace defaultNamespace = new Namespace();
    defaultNamespace.setName(DEFAULT_USER);
    defaultNamespace.setDisplayName("Navigator");
    defaultNamespace.setDescription("Default Navigator Namespace. No custom properties " +
        "can be added under this namespace by the user and no namespace with the same " +
        "name can be created.");
    defaultNamespace.setCreator(DEFAULT_USER);
    defaultNamespace.setCreatedDate(DEFAULT_DATE.getMillis());
    defaultNamespace.setDefaultNamespace(true);
    return defaultNamespace;
  }
}
