/*
 * Checks at compile time that each type carrying the Searchable annotation extends Entity and maps
 * its Field annotations onto well-formed getters, reporting each problem as a compiler error on
 * the element at fault. The public process entry passes each annotated type to the private
 * overload, which scans all member methods, inherited ones included. That overload records each
 * schema field in a map so that duplicates and types with no fields can be reported. Return types
 * are matched against the field's expected class by checkFieldType, and multi-valued fields first
 * have their array or collection component extracted.
 */
package com.wellerix.nav.search;

import com.wellerix.nav.core.annotations.Field;
import com.wellerix.nav.core.annotations.Searchable;
import com.wellerix.nav.core.model.Entity;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedSourceVersion;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.Element;
import javax.lang.model.element.ExecutableElement;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.ArrayType;
import javax.lang.model.type.DeclaredType;
import javax.lang.model.type.TypeKind;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

import org.joda.time.Instant;

/**
 * Annotation processor to verify that types marked as searchable don't abuse
 * the indexing annotations.
 */
@SupportedSourceVersion(SourceVersion.RELEASE_8)
public class SchemaValidator extends AbstractProcessor {

  @Override
  public Set<String> getSupportedAnnotationTypes() {
    Set<String> types = new HashSet<String>();
    types.add(Searchable.class.getName());
    return types;
  }

  @Override
  public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment renv) {
    for (TypeElement t : annotations) {
      for (Element e : renv.getElementsAnnotatedWith(t)) {
        // The cast assumes every element annotated with Searchable is a type declaration.
        process((TypeElement) e, renv);
      }
    }
    // Returning true claims the annotation, so later processors in the same round are not offered
    // it.
    return true;
  }

  private void process(TypeElement type, RoundEnvironment renv) {
    List<? extends Element> methods = ElementFilter.methodsIn(
        processingEnv.getElementUtils().getAllMembers(type));
    String elementTypeName = Entity.class.getName();
    // Only ancestors are compared, so the Entity type itself does not pass its own check.
    if (!typeExtends(type, elementTypeName)) {
      error(type, "Class or interface %s is not of type Entity.",
          type.getQualifiedName());
    }

    Map<SchemaField, Element> fieldMap = new HashMap<SchemaField, Element>();
    for (Element m : methods) {
      Field f = m.getAnnotation(Field.class);
      if (f == null) {
        continue;
      }
      if (f.value().isInternal()) {
        error(m, "Schema field '%s' is internal and cannot be mapped.",
            f.value().name());
        // An internal field is still recorded so that a later method mapping the same field is
        // reported as a duplicate.
        fieldMap.put(f.value(), m);
        continue;
      }

      // Annotated methods must be bean-style getters.
      if (!Pattern.matches("(?:get|is)[A-Z]\\w*", m.getSimpleName())) {
        error(m, "Annotated method '%s' doesn't follow naming convention.",
            m.getSimpleName());
      }

      if (!((ExecutableElement) m).getParameters().isEmpty()) {
        error(m, "Annotated method '%s' must have no parameters.",
            m.getSimpleName());
      }

      // Errors do not stop the scan, so a duplicate is still type-checked and then replaces the
      // earlier entry in the map.
      if (fieldMap.containsKey(f.value())) {
        error(m, "Schema field '%s' assigned to both %s and %s.",
            f.value().name(), getMethodName(fieldMap.get(f.value())),
            getMethodName(m));
      }

      TypeMirror rt = ((ExecutableElement) m).getReturnType();
      // Multi-valued fields check the element type rather than the container, so a List<String> is
      // checked as String.
      if (f.value().isMultiValued()) {
        TypeMirror comp = checkMultiValuedType(rt);
        if (comp != null) {
          if (!checkFieldType(f.value().getType(), comp)) {
            error(m, "Schema field '%s' requires a collection of type '%s', found '%s'.",
                f.value().name(), f.value().getType().getSimpleName(), getTypeName(comp));
          }
        } else {
          error(m, "Schema field '%s' requires a collection or array type, found '%s'.",
              f.value().name(), getTypeName(rt));
        }
      } else {
        if (!checkFieldType(f.value().getType(), rt)) {
          error(m, "Schema field '%s' requires a property of type '%s', found '%s'.",
              f.value().name(), f.value().getType().getSimpleName(), getTypeName(rt));
        }
      }

      fieldMap.put(f.value(), m);
    }

    if (fieldMap.isEmpty()) {
      error(type, "Type '%s' has no annotated properties.",
          type.getQualifiedName());
    }
  }

  /**
   * Returns the element type to check, or null when the return type is neither an array nor a
   * collection with a single type argument.
   */
  private TypeMirror checkMultiValuedType(TypeMirror type) {
    switch (type.getKind()) {
    case ARRAY:
      return ((ArrayType)type).getComponentType();

    case DECLARED:
      return getCollectionComponent(type);

    default:
      return null;
    }
  }

  private boolean checkFieldType(Class<?> expected, TypeMirror type) {
    // Narrower integer kinds are accepted for Long fields, so int, Integer and Short all pass, but
    // byte and double fail.
    if (expected == Long.class) {
      switch (type.getKind()) {
      case DECLARED:
        return isAllowed(type, Short.class, Integer.class, Long.class);

      case SHORT:
      case INT:
      case LONG:
        return true;

      default:
        return false;
      }
    }

    if (expected == String.class) {
      return isAllowed(type, String.class);
    }

    if (expected == Instant.class) {
      return isAllowed(type, Instant.class);
    }

    if (expected == Boolean.class) {
      switch (type.getKind()) {
      case DECLARED:
        return isAllowed(type, Boolean.class);

      case BOOLEAN:
        return true;

      default:
        return false;
      }
    }

    // Enum fields must return exactly the expected enum type, matched by qualified name.
    if (expected.isEnum()) {
      return isAllowed(type, expected);
    }

    // Any expected class not handled above is reported without an element and rejected.
    processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR,
        String.format("FIXME: Unexpected schema type '%s.", expected.getName()));
    return false;
  }

  private TypeMirror getCollectionComponent(TypeMirror type) {
    if (!isCollection(type)) {
      return null;
    }
    List<? extends TypeMirror> args = ((DeclaredType) type).getTypeArguments();
    // Raw collections and types with other argument counts yield null, which the caller reports as
    // a non-collection.
    return (args.size() == 1) ? args.get(0) : null;
  }

  private Element asElement(TypeMirror t) {
    return processingEnv.getTypeUtils().asElement(t);
  }

  private TypeElement asTypeElement(TypeMirror t) {
    return (TypeElement) asElement(t);
  }

  private boolean isAllowed(TypeMirror type, Class<?>... cls) {
    Element e = asElement(type);
    // Primitive and array mirrors have no type element, so they are never allowed here.
    if (!(e instanceof TypeElement)) {
      return false;
    }

    for (Class<?> klass : cls) {
      if (klass.getName().equals(((TypeElement)e).getQualifiedName().toString())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether a given type is a Collection by walking its superclasses
   * and, recursively, their interfaces.
   */
  private boolean isCollection(TypeMirror type) {
    String colName = Collection.class.getName();
    TypeElement e = (TypeElement) asElement(type);
    // The loop ends once the superclass mirror has no element; an interface's superclass has kind
    // NONE and resolves to null.
    while (e != null) {
      if (e.getQualifiedName().toString().equals(colName)) {
        return true;
      }
      for (TypeMirror iface : e.getInterfaces()) {
        if (isCollection(iface)) {
          return true;
        }
      }
      e = (e.getSuperclass() != null) ? (TypeElement) asElement(e.getSuperclass()) : null;
    }
    return false;
  }

  private boolean typeExtends(TypeElement type, String baseClassName) {
    // Stops at the root of the superclass chain, where the superclass mirror has kind NONE.
    while (type.getSuperclass().getKind() != TypeKind.NONE) {
      type = asTypeElement(type.getSuperclass());
      if (type.getQualifiedName().toString().equals(baseClassName)) {
        return true;
      }
    }
    return false;
  }

  private void error(Element e, String format, Object... args) {
    String error = String.format(format, args);
    processingEnv.getMessager().printMessage(Diagnostic.Kind.ERROR, error, e);
  }

  private String getMethodName(Element m) {
    return String.format("%s::%s()",
        m.getEnclosingElement().getSimpleName(), m.getSimpleName());
  }

  /**
   * Uses the simple name when the type has an element, and falls back to the mirror's text for
   * primitives and arrays.
   */
  private CharSequence getTypeName(TypeMirror t) {
    Element e = asElement(t);
    if (e != null) {
      return e.getSimpleName();
    }
    return t.toString();
  }

}
