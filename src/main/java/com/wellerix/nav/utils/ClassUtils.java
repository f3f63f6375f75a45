/*
 * Finds, by reflection over the com.wellerix.nav packages, the entity classes marked @Searchable
 * and keeps the sorted result in a static field, so later calls return the same list without
 * scanning again.
 */
package com.wellerix.nav.utils;

import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;
import com.google.common.collect.Lists;

import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.reflections.Reflections;

public class ClassUtils {

  /**
   * Null until the first call fills it; guarded by the class lock of the synchronized finder.
   */
  private static List<Class<? extends Entity>> elementClasses;

  /**
   * The concrete entity classes on the class path that carry @Searchable themselves, sorted by
   * name. The class path is scanned once.
   */
  public static synchronized List<Class<? extends Entity>> findElementClasses() {
    if (elementClasses == null) {
      List<Class<? extends Entity>> found = Lists.newArrayList();
      for (Class<?> c : new Reflections("com.wellerix.nav").getTypesAnnotatedWith(
          Searchable.class, true)) {
        // The declared-annotation check drops subclasses that only inherit @Searchable.
        if (Entity.class.isAssignableFrom(c) && c.getDeclaredAnnotation(Searchable.class) != null
            && !Modifier.isAbstract(c.getModifiers())) {
          found.add(c.asSubclass(Entity.class));
        }
      }
      Collections.sort(found, new Comparator<Class<?>>() {
        @Override
        public int compare(Class<?> a, Class<?> b) {
          return a.getName().compareTo(b.getName());
        }
      });
      // Unmodifiable because every caller shares this one list.
      elementClasses = Collections.unmodifiableList(found);
    }
    return elementClasses;
  }
}
