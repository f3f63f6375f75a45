package com.wellerix.nav.impala.extractor;

import com.wellerix.nav.extract.AbstractQueryAnalyzer;
import com.google.common.base.Throwables;

import java.io.StringReader;

import java_cup.runtime.Symbol;

import org.apache.impala.analysis.SqlScanner;

/**
 * Re-scans the SQL with Impala's scanner and masks literals, so queries that differ only in
 * literal values share one template.
 */
public class ImpalaQueryAnalyzer extends AbstractQueryAnalyzer {
  /**
   * The mask to use for all literal values.
   */
  private static final String MASK = "?";

  @Override
  protected AnonymizationResult getAnonymizedQuery(String queryString) {
    SqlScanner scanner = new SqlScanner(new StringReader(queryString));
    StringBuilder queryTemplate = new StringBuilder();
    boolean hasLiteral = false;
    try {
      Symbol next = null;
      Symbol prev = null;
      // symbol 0 marks the end of input
      while ((next = scanner.next_token()).sym != 0) {
        switch (next.sym) {
        // numeric literals
        case 212:
        case 213:
          next.value = MASK;
          hasLiteral = true;
          break;
        // string literal
        case 214:
          // Quotes stay around the mask: 'abc' becomes '?' while 42 becomes ?.
          next.value = "'" + MASK + "'";
          hasLiteral = true;
          break;
        default:
          break;
        }
        // Each token is written one step late, once the following token is known, so spacing can
        // depend on both. The last token is written after the loop.
        if (prev != null) {
          queryTemplate.append(getValue(prev));
          if (!skipAppendSpace(prev, next)) {
            queryTemplate.append(" ");
          }
        }
        prev = next;
      }
      // On input with no tokens, prev is still null here and getValue throws NullPointerException,
      // rethrown below.
      queryTemplate.append(getValue(prev));
    } catch (Exception e) {
      // Checked scanner exceptions are wrapped in RuntimeException; unchecked ones pass through as
      // they are.
      throw Throwables.propagate(e);
    }
    return new AnonymizationResult(queryTemplate, hasLiteral);
  }

  /**
   * Return the value for this symbol. This is either the value stored within
   * the object or convert built in Java String constants for a symbol that doesn't
   * have a value set in it.
   *
   * @param sym  the symbol
   * @return the value
   */
  private static Object getValue(Symbol sym) {
    if (sym.value != null) {
      return sym.value;
    } else {
      return getValue(sym.sym);
    }
  }

  /**
   * Return true if we should skip appending a space between the two symbols. This is
   * largely dependent on the symbols involved. For example, for something like
   * {@code select (col1) from t}, when we get to the left paren, we don't want
   * a space between the select and the "(" (and likewise for the close paren).
   * No space follows "(", "[", "." or "!"; none precedes ".", ";", ")", "]" or ",".
   */
  private static boolean skipAppendSpace(Symbol prev, Symbol next) {
    // Only valueless symbols are tested, so a token carrying a value, such as a masked literal,
    // never suppresses a space. For example "t . c" gives "t.c".
    return (prev.value == null &&
        (prev.sym == 190 || prev.sym == 192 ||
         prev.sym == 187 || prev.sym == 203))
        ||
        (next.value == null &&
            (next.sym == 187 || next.sym == 185 ||
             next.sym == 191 || next.sym == 193 ||
             next.sym == 186));
  }

  /**
   * Return the string equivalent of all symbol constants that have no value
   * within them. These come back from the scanner as the value of sym on the
   * Symbol but its the actual text value that we want in the query template so
   * we can just return that. Not all symbol constants are on this switch.
   */
  private static String getValue(int sym) {
    // Symbols not listed give an empty string. They vanish from the template, but the spaces
    // around them remain.
    switch (sym) {
    case 184:
      return ":";
    case 185:
      return ";";
    case 186:
      return ",";
    case 187:
      return ".";
    case 189:
      return "*";
    case 190:
      return "(";
    case 191:
      return ")";
    case 192:
      return "[";
    case 193:
      return "]";
    case 194:
      return "/";
    case 195:
      return "%";
    case 196:
      return "+";
    case 197:
      return "-";
    case 198:
      return "&";
    case 199:
      return "|";
    case 200:
      return "~";
    case 201:
      return "^";
    case 202:
      return "=";
    case 203:
      return "!";
    case 204:
      return "!=";
    case 205:
      return "<";
    case 206:
      return ">";
    default:
      return "";
    }
  }
}
