/*
 * Runs the annotation processor over small entity sources generated in memory and collects the
 * compiler errors it reports. Each test appends a getter to HEADER, which declares a searchable
 * class T extending Entity. compile then keeps only ERROR diagnostics. A schema whose types match
 * yields an empty list; a property of the wrong type yields one error that names the field and the
 * required type.
 */
package com.wellerix.nav.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Compiles small entity classes with the processor found through its service registration on the
 * class path, as the build does.
 */
public class SchemaValidatorTest {

  /**
   * HEADER leaves the class body open; each test supplies its own members and the closing brace.
   */
  private static final String HEADER = "package t;\n"
      + "import com.wellerix.nav.core.annotations.Field;\n"
      + "import com.wellerix.nav.core.annotations.Searchable;\n"
      + "import com.wellerix.nav.core.model.*;\n"
      + "import com.wellerix.nav.search.SchemaField;\n"
      + "@Searchable(type = \"t_file\")\n"
      + "public class T extends Entity {\n"
      + "  public EntityType getType() { return EntityType.FILE; }\n";

  @Test
  public void testAcceptsEntityWithMatchingTypes() {
    // The inherited Entity getters are checked too, so this also holds the core model's mappings
    // to the schema field types.
    List<Diagnostic<? extends JavaFileObject>> errors =
        compile(HEADER + "  @Field(SchemaField.SIZE) public Long getSize() { return 1L; }\n}\n");
    assertEquals(errors.toString(), 0, errors.size());
  }

  @Test
  public void testRejectsFieldOfWrongType() {
    List<Diagnostic<? extends JavaFileObject>> errors =
        compile(HEADER + "  @Field(SchemaField.SIZE) public String getSize() { return \"1\"; }\n}\n");
    // Exactly one error is expected, for the String getter of SIZE, because the inherited Entity
    // getters must still pass.
    assertEquals(errors.toString(), 1, errors.size());
    assertTrue(errors.get(0).getMessage(null),
        errors.get(0).getMessage(null).contains("'SIZE' requires a property of type 'Long'"));
  }

  private static List<Diagnostic<? extends JavaFileObject>> compile(final String source) {
    JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
    // The source lives only in memory; the path t/T.java in the string: URI matches package t and
    // public class T.
    JavaFileObject file = new SimpleJavaFileObject(URI.create("string:///t/T.java"),
        JavaFileObject.Kind.SOURCE) {
      @Override
      public CharSequence getCharContent(boolean ignoreEncodingErrors) {
        return source;
      }
    };
    DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
    // -proc:only runs annotation processing without generating class files. Passing the test's own
    // class path lets the compiler find both the annotations and the processor's service
    // registration.
    compiler.getTask(null, null, diagnostics,
        Arrays.asList("-proc:only", "-classpath", System.getProperty("java.class.path")),
        null, Arrays.asList(file)).call();
    List<Diagnostic<? extends JavaFileObject>> errors = new ArrayList<Diagnostic<? extends JavaFileObject>>();
    // Warnings and notes are dropped, so the returned count reflects errors only.
    for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
      if (d.getKind() == Diagnostic.Kind.ERROR) {
        errors.add(d);
      }
    }
    return errors;
  }
}
