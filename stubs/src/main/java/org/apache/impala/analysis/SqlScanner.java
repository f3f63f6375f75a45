// Stand-in for Impala's SQL scanner, which no served package holds: splits an SQL text into
// java_cup symbols with the numbers of Impala's parser that ImpalaQueryAnalyzer reads. Words
// (keywords and identifiers, also `quoted` ones) carry their text; punctuation and operators
// carry no value; numbers and quoted strings are literals; comments and white space are
// skipped; 0 ends the input.
package org.apache.impala.analysis;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.math.BigDecimal;

import java_cup.runtime.Symbol;

public class SqlScanner {

  private static final int EOF = 0;
  private static final int WORD = 2;
  private static final int INTEGER_LITERAL = 212;
  private static final int DECIMAL_LITERAL = 213;
  private static final int STRING_LITERAL = 214;
  private static final String PUNCTUATION = ":;,.*()[]/%+-&|~^=!<>";
  private static final int[] PUNCTUATION_SYMS =
      {184, 185, 186, 187, 189, 190, 191, 192, 193, 194, 195, 196, 197, 198, 199, 200, 201,
          202, 203, 205, 206};
  private static final int NOTEQUAL = 204;

  private final PushbackReader in;

  public SqlScanner(Reader in) {
    this.in = new PushbackReader(in, 2);
  }

  public Symbol next_token() throws IOException {
    int c = skipBlanksAndComments();
    if (c < 0) {
      return new Symbol(EOF);
    }
    // Every word, whether keyword or identifier, comes back as symbol 2 with its text in this
    // stub, whereas Impala's scanner looks keywords up and gives each one its own symbol number.
    if (Character.isLetter(c) || c == '_') {
      StringBuilder word = new StringBuilder().append((char) c);
      for (c = in.read(); c >= 0 && (Character.isLetterOrDigit(c) || c == '_' || c == '$');
          c = in.read()) {
        word.append((char) c);
      }
      unread(c);
      return new Symbol(WORD, word.toString());
    }
    if (c == '`') {
      return new Symbol(WORD, "`" + quoted('`') + "`");
    }
    if (c == '\'' || c == '"') {
      return new Symbol(STRING_LITERAL, quoted((char) c));
    }
    if (Character.isDigit(c) || (c == '.' && Character.isDigit(peek()))) {
      return number(c);
    }
    if ((c == '!' || c == '<') && peek() == (c == '!' ? '=' : '>')) {
      in.read();
      return new Symbol(NOTEQUAL);
    }
    int i = PUNCTUATION.indexOf(c);
    if (i >= 0) {
      return new Symbol(PUNCTUATION_SYMS[i]);
    }
    return new Symbol(WORD, String.valueOf((char) c));
  }

  private int skipBlanksAndComments() throws IOException {
    while (true) {
      int c = in.read();
      if (c >= 0 && Character.isWhitespace(c)) {
        continue;
      }
      if (c == '-' && peek() == '-') {
        while (c >= 0 && c != '\n') {
          c = in.read();
        }
        continue;
      }
      if (c == '/' && peek() == '*') {
        in.read();
        int prev = 0;
        for (c = in.read(); c >= 0 && !(prev == '*' && c == '/'); c = in.read()) {
          prev = c;
        }
        continue;
      }
      return c;
    }
  }

  /** Reads up to the closing quote; a backslash escapes the next character. */
  private String quoted(char quote) throws IOException {
    StringBuilder text = new StringBuilder();
    for (int c = in.read(); c != quote; c = in.read()) {
      if (c < 0) {
        throw new IOException("Unterminated quoted text: " + quote + text);
      }
      if (c == '\\') {
        c = in.read();
        if (c < 0) {
          throw new IOException("Unterminated quoted text: " + quote + text);
        }
      }
      text.append((char) c);
    }
    return text.toString();
  }

  private Symbol number(int first) throws IOException {
    StringBuilder num = new StringBuilder().append((char) first);
    boolean decimal = first == '.';
    int c;
    for (c = in.read(); c >= 0; c = in.read()) {
      if (Character.isDigit(c) || (c == '.' && !decimal)) {
        decimal |= c == '.';
      } else if ((c == 'e' || c == 'E') && (Character.isDigit(peek()) || peek() == '-'
          || peek() == '+')) {
        decimal = true;
        num.append((char) c);
        c = in.read();
      } else {
        break;
      }
      num.append((char) c);
    }
    unread(c);
    BigDecimal value = new BigDecimal(num.toString());
    return decimal ? new Symbol(DECIMAL_LITERAL, value)
        : new Symbol(INTEGER_LITERAL, value.toBigInteger());
  }

  private int peek() throws IOException {
    int c = in.read();
    unread(c);
    return c;
  }

  private void unread(int c) throws IOException {
    if (c >= 0) {
      in.unread(c);
    }
  }
}
