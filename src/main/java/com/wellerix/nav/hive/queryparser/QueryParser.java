package com.wellerix.nav.hive.queryparser;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.Context;
import org.apache.hadoop.hive.ql.parse.ASTNode;
import org.apache.hadoop.hive.ql.parse.HiveParser;
import org.apache.hadoop.hive.ql.parse.ParseDriver;
import org.apache.hadoop.hive.ql.parse.ParseException;

/**
 * Column level lineage of a Hive query, worked out from its syntax tree and the table metadata
 * the DAO returns.
 * <p/>
 * A query that writes tables (INSERT, CTAS, CREATE VIEW) gives each target table, per select item
 * written into it, the table columns the item is computed from, and the table columns the rows
 * were filtered on (WHERE, HAVING and join conditions, also those of its sub-queries). A plain
 * SELECT gives its projected columns and predicate columns as the query names them; a column of a
 * sub-query or lateral view carries the table columns it comes from.
 */
public class QueryParser {

  /** Field names of an inline struct(a, b, ...): col1, col2, ... */
  private static final Pattern STRUCT_FIELD = Pattern.compile("col(\\d+)", Pattern.CASE_INSENSITIVE);
  private static final String GENERATED_NAME = "__C__";

  public ParserContext parse(String query, String dbName, HiveParserDao parserDao,
      Configuration conf) throws ParseException {
    ParseDriver driver = new ParseDriver();
    ASTNode root = conf == null ? driver.parse(query) : driver.parse(query, newContext(conf));
    // Lateral view sources are moved in front of the exploding select, so they are read first.
    new PrePostOrderTraversor(new LateralViewVisitor()).traverse(root);
    ParserContext pCtx = new ParserContext();
    new Analysis(dbName, parserDao, pCtx).statement(
        root.isNil() ? (ASTNode) root.getChild(0) : root);
    return pCtx;
  }

  /**
   * A parse context that hands the settings to the Hive lexer (e.g. quoted identifiers). A
   * Context wants the session scratch paths, which parsing never uses.
   */
  private static Context newContext(Configuration conf) {
    Configuration copy = new Configuration(conf);
    copy.set("_hive.hdfs.session.path", "/tmp");
    copy.set("_hive.local.session.path", "/tmp");
    return new Context(copy, "queryparser");
  }

  /** A relation in a FROM clause: a table, a sub-query or a lateral view. */
  private static class Source {
    final String alias;
    final Table table;
    final boolean base;
    final List<Column> cols = Lists.newArrayList();

    Source(String alias, Table table, boolean base) {
      this.alias = alias;
      this.table = table;
      this.base = base;
    }

    boolean matches(String name) {
      return alias.equalsIgnoreCase(name) || (base && table.getName().equalsIgnoreCase(name));
    }
  }

  /** The relations of a FROM clause with their join conditions. */
  private static class Scope {
    final List<Source> sources = Lists.newArrayList();
    /** Columns of the join conditions, as the query names them. */
    final Set<Column> preds = Sets.newLinkedHashSet();
    /** Predicate table columns of the sub-queries. */
    final Set<Column> subPreds = Sets.newLinkedHashSet();
    final Set<Table> baseTables = Sets.newLinkedHashSet();
  }

  /** A select item: its output column and what it is computed from. */
  private static class Item {
    final String name;
    final Column column;
    final Set<Column> refs;
    final boolean constant;

    Item(String name, Column column, Set<Column> refs, boolean constant) {
      this.name = name;
      this.column = column;
      this.refs = refs;
      this.constant = constant;
    }

    /** The table columns the item is computed from; for count(*) and the like, the item itself. */
    Collection<Column> deps() {
      Set<Column> deps = Sets.newLinkedHashSet();
      for (Column r : refs) {
        deps.addAll(expand(r));
      }
      if (deps.isEmpty() && column.getProviderTables() != null) {
        deps.add(column);
      }
      return deps;
    }
  }

  /** The output of a sub-query: its columns and its predicate table columns. */
  private static class Result {
    final List<String> names = Lists.newArrayList();
    final List<Column> cols = Lists.newArrayList();
    final Set<Column> preds = Sets.newLinkedHashSet();
    final Set<Table> baseTables = Sets.newLinkedHashSet();
  }

  private static Collection<Column> expand(Column c) {
    return c.getProviderColumns() != null ? c.getProviderColumns() : Collections.singleton(c);
  }

  private static Set<Column> expandAll(Collection<Column> cols) {
    Set<Column> result = Sets.newLinkedHashSet();
    for (Column c : cols) {
      result.addAll(expand(c));
    }
    return result;
  }

  /** The table columns behind the columns, leaving out generated ones. */
  private static Set<Column> providers(Collection<Column> cols) {
    Set<Column> result = Sets.newLinkedHashSet();
    for (Column c : expandAll(cols)) {
      if (!c.isGeneratedColumn()) {
        result.add(c);
      }
    }
    return result;
  }

  private static Set<Table> providerTables(Collection<Column> cols, Set<Table> tables) {
    Set<Table> result = Sets.newLinkedHashSet(tables);
    for (Column c : cols) {
      if (c.getProviderTables() != null) {
        result.addAll(c.getProviderTables());
      }
    }
    return result;
  }

  private static ASTNode child(ASTNode node, int type) {
    for (int i = 0; i < node.getChildCount(); i++) {
      if (node.getChild(i).getType() == type) {
        return (ASTNode) node.getChild(i);
      }
    }
    return null;
  }

  private static String text(ASTNode node, int index) {
    return node.getChild(index).getText();
  }

  /** The state of one parse. */
  private static class Analysis {
    private final String dbName;
    private final HiveParserDao dao;
    private final ParserContext pCtx;
    private final Map<String, Table> tables = Maps.newHashMap();
    /** Columns a query names that the metadata of their table lacks. */
    private final Map<Table, Map<String, Column>> extraCols = Maps.newHashMap();

    Analysis(String dbName, HiveParserDao dao, ParserContext pCtx) {
      this.dbName = dbName;
      this.dao = dao;
      this.pCtx = pCtx;
    }

    void statement(ASTNode stmt) {
      switch (stmt.getType()) {
        case HiveParser.TOK_QUERY:
          query(stmt, null);
          break;
        case HiveParser.TOK_CREATETABLE:
        case HiveParser.TOK_CREATEVIEW:
          ASTNode q = child(stmt, HiveParser.TOK_QUERY);
          if (q != null) {
            query(q, table((ASTNode) stmt.getChild(0)));
          }
          break;
        default:
          // no data moves
          break;
      }
    }

    private void query(ASTNode q, Table ctasTarget) {
      Scope scope = from(q);
      Set<Column> fromSubPreds = Sets.newLinkedHashSet(scope.subPreds);
      for (int i = 0; i < q.getChildCount(); i++) {
        ASTNode ins = (ASTNode) q.getChild(i);
        if (ins.getType() != HiveParser.TOK_INSERT) {
          continue;
        }
        Table target = ctasTarget != null ? ctasTarget : target(ins);
        scope.subPreds.retainAll(fromSubPreds);
        List<Item> items = select(ins, scope);
        Set<Column> preds = filters(ins, scope);
        preds.addAll(scope.preds);
        if (target != null) {
          pCtx.getTgtTables().add(target);
          for (Item item : items) {
            target.getProjectionDeps().add(item.deps());
          }
          target.getPredicateDeps().addAll(expandAll(preds));
          target.getPredicateDeps().addAll(scope.subPreds);
        } else {
          for (Item item : items) {
            if (!item.constant) {
              pCtx.getProjectedColumns().add(item.column);
            }
          }
          pCtx.getPredicateColumns().addAll(preds);
          pCtx.getPredicateColumns().addAll(scope.subPreds);
        }
      }
    }

    private Table target(ASTNode ins) {
      // TOK_DESTINATION or TOK_INSERT_INTO, holding TOK_TAB or TOK_DIR
      ASTNode tab = (ASTNode) ins.getChild(0).getChild(0);
      return tab.getType() == HiveParser.TOK_TAB ? table((ASTNode) tab.getChild(0)) : null;
    }

    /** A TOK_QUERY or a union of them. */
    private Result queryExpr(ASTNode node) {
      if (node.getType() == HiveParser.TOK_UNIONALL
          || node.getType() == HiveParser.TOK_UNIONDISTINCT) {
        return union(node);
      }
      Result result = new Result();
      if (node.getType() != HiveParser.TOK_QUERY) {
        return result;
      }
      Scope scope = from(node);
      ASTNode ins = child(node, HiveParser.TOK_INSERT);
      for (Item item : select(ins, scope)) {
        result.names.add(item.name);
        result.cols.add(item.column);
      }
      Set<Column> preds = filters(ins, scope);
      preds.addAll(scope.preds);
      result.preds.addAll(expandAll(preds));
      result.preds.addAll(scope.subPreds);
      result.baseTables.addAll(scope.baseTables);
      return result;
    }

    /** Each output column of a union comes from the columns at its position in both branches. */
    private Result union(ASTNode node) {
      Result left = queryExpr((ASTNode) node.getChild(0));
      Result right = queryExpr((ASTNode) node.getChild(1));
      Result result = new Result();
      for (int i = 0; i < left.cols.size(); i++) {
        List<Column> cols = Lists.newArrayList(left.cols.get(i));
        if (i < right.cols.size()) {
          cols.add(right.cols.get(i));
        }
        result.names.add(left.names.get(i));
        result.cols.add(new Column(null, left.names.get(i).toUpperCase(), providers(cols),
            providerTables(cols, Collections.<Table>emptySet()), true));
      }
      result.preds.addAll(left.preds);
      result.preds.addAll(right.preds);
      result.baseTables.addAll(left.baseTables);
      result.baseTables.addAll(right.baseTables);
      return result;
    }

    private Scope from(ASTNode q) {
      Scope scope = new Scope();
      ASTNode from = child(q, HiveParser.TOK_FROM);
      if (from != null) {
        source((ASTNode) from.getChild(0), scope);
      }
      return scope;
    }

    private void source(ASTNode node, Scope scope) {
      switch (node.getType()) {
        case HiveParser.TOK_TABREF:
          Table table = table((ASTNode) node.getChild(0));
          String alias = table.getName();
          for (int i = 1; i < node.getChildCount(); i++) {
            if (node.getChild(i).getType() == HiveParser.Identifier) {
              alias = text(node, i);
            }
          }
          Source src = new Source(alias, table, true);
          src.cols.addAll(table.getColumns());
          scope.sources.add(src);
          scope.baseTables.add(table);
          pCtx.getSrcTables().add(table);
          break;
        case HiveParser.TOK_SUBQUERY:
          subquery(queryExpr((ASTNode) node.getChild(0)), text(node, 1), scope);
          break;
        case HiveParser.TOK_JOIN:
        case HiveParser.TOK_LEFTOUTERJOIN:
        case HiveParser.TOK_RIGHTOUTERJOIN:
        case HiveParser.TOK_FULLOUTERJOIN:
        case HiveParser.TOK_LEFTSEMIJOIN:
        case HiveParser.TOK_CROSSJOIN:
          source((ASTNode) node.getChild(0), scope);
          source((ASTNode) node.getChild(1), scope);
          if (node.getChildCount() > 2) {
            collect((ASTNode) node.getChild(2), scope, scope.preds, Sets.<Table>newHashSet());
          }
          break;
        case HiveParser.TOK_UNIQUEJOIN:
          for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChild(i).getType() == HiveParser.TOK_TABREF) {
              source((ASTNode) node.getChild(i), scope);
            }
          }
          for (int i = 0; i < node.getChildCount(); i++) {
            if (node.getChild(i).getType() == HiveParser.TOK_EXPLIST) {
              collect((ASTNode) node.getChild(i), scope, scope.preds, Sets.<Table>newHashSet());
            }
          }
          break;
        case HiveParser.TOK_LATERAL_VIEW:
        case HiveParser.TOK_LATERAL_VIEW_OUTER:
          for (int i = 0; i < node.getChildCount(); i++) {
            ASTNode c = (ASTNode) node.getChild(i);
            if (c.getType() == HiveParser.TOK_SELECT) {
              lateralView((ASTNode) c.getChild(0), scope);
            } else {
              source(c, scope);
            }
          }
          break;
        default:
          // table functions and inline tables carry no table lineage
          break;
      }
    }

    /** Columns of a sub-query stand for the table columns (or tables) they are computed from. */
    private void subquery(Result result, String alias, Scope scope) {
      Table aliasTable = new Table("", alias);
      Source src = new Source(alias, aliasTable, false);
      for (int i = 0; i < result.cols.size(); i++) {
        Column c = result.cols.get(i);
        Set<Column> cols = providers(Collections.singleton(c));
        Set<Table> tbls = providerTables(Collections.singleton(c), Collections.<Table>emptySet());
        // a constant stays itself
        src.cols.add(cols.isEmpty() && tbls.isEmpty() ? c : new Column(aliasTable,
            result.names.get(i).toUpperCase(), cols, tbls, cols.isEmpty()));
      }
      scope.sources.add(src);
      scope.subPreds.addAll(result.preds);
      scope.baseTables.addAll(result.baseTables);
    }

    /** explode(...) tableAlias AS colAlias, ...: the new columns come from the function's input. */
    private void lateralView(ASTNode selexpr, Scope scope) {
      Set<Column> refs = Sets.newLinkedHashSet();
      Set<Table> tbls = Sets.newLinkedHashSet();
      collect((ASTNode) selexpr.getChild(0), scope, refs, tbls);
      Set<Column> cols = providers(refs);
      tbls = providerTables(refs, tbls);
      String alias = text(child(selexpr, HiveParser.TOK_TABALIAS), 0);
      Table aliasTable = new Table("", alias);
      Source src = new Source(alias, aliasTable, false);
      for (int i = 1; i < selexpr.getChildCount(); i++) {
        if (selexpr.getChild(i).getType() == HiveParser.Identifier) {
          src.cols.add(new Column(aliasTable, text(selexpr, i).toUpperCase(), cols, tbls,
              cols.isEmpty()));
        }
      }
      scope.sources.add(src);
    }

    private List<Item> select(ASTNode ins, Scope scope) {
      List<Item> items = Lists.newArrayList();
      ASTNode select = child(ins, HiveParser.TOK_SELECT);
      if (select == null) {
        select = child(ins, HiveParser.TOK_SELECTDI);
      }
      int index = 0;
      for (int i = 0; i < select.getChildCount(); i++) {
        ASTNode selexpr = (ASTNode) select.getChild(i);
        if (selexpr.getType() != HiveParser.TOK_SELEXPR) {
          continue;
        }
        ASTNode expr = (ASTNode) selexpr.getChild(0);
        if (expr.getType() == HiveParser.TOK_ALLCOLREF
            || expr.getType() == HiveParser.TOK_SETCOLREF) {
          // * or alias.*
          String qualifier = null;
          if (expr.getChildCount() > 0) {
            ASTNode tabName = (ASTNode) expr.getChild(0);
            qualifier = text(tabName, tabName.getChildCount() - 1);
          }
          for (Source src : scope.sources) {
            if (qualifier == null || src.matches(qualifier)) {
              for (Column c : src.cols) {
                items.add(new Item(c.getName(), c, Collections.singleton(c), false));
              }
            }
          }
        } else {
          items.add(item(selexpr, index, scope));
        }
        index++;
      }
      return items;
    }

    private Item item(ASTNode selexpr, int index, Scope scope) {
      ASTNode expr = (ASTNode) selexpr.getChild(0);
      String alias = selexpr.getChildCount() > 1 ? text(selexpr, 1).toUpperCase() : null;
      Column direct = direct(expr, scope);
      if (direct != null && alias == null) {
        return new Item(direct.getName(), direct, Collections.singleton(direct), false);
      }
      Set<Column> refs = Sets.newLinkedHashSet();
      Set<Table> tbls = Sets.newLinkedHashSet();
      collect(expr, scope, refs, tbls);
      String name = alias != null ? alias : GENERATED_NAME + index;
      Column column = new Column(null, name, providers(refs), providerTables(refs, tbls), true);
      return new Item(name, column, refs, alias == null && refs.isEmpty() && tbls.isEmpty());
    }

    /** Columns of WHERE and HAVING, as the query names them. */
    private Set<Column> filters(ASTNode ins, Scope scope) {
      Set<Column> refs = Sets.newLinkedHashSet();
      for (int type : new int[] {HiveParser.TOK_WHERE, HiveParser.TOK_HAVING}) {
        ASTNode filter = child(ins, type);
        if (filter != null) {
          collect(filter, scope, refs, Sets.<Table>newHashSet());
        }
      }
      return refs;
    }

    /** The column a plain column reference (col or alias.col) names, else null. */
    private Column direct(ASTNode expr, Scope scope) {
      if (expr.getType() == HiveParser.TOK_TABLE_OR_COL) {
        return column(scope, text(expr, 0));
      }
      if (expr.getType() == HiveParser.DOT
          && expr.getChild(0).getType() == HiveParser.TOK_TABLE_OR_COL) {
        Source src = source(scope, text((ASTNode) expr.getChild(0), 0));
        if (src != null) {
          return column(src, text(expr, 1));
        }
      }
      return null;
    }

    /** Gathers the columns an expression reads, and the tables of count(*) and the like. */
    private void collect(ASTNode expr, Scope scope, Set<Column> refs, Set<Table> tbls) {
      Column direct = direct(expr, scope);
      if (direct != null) {
        refs.add(direct);
        return;
      }
      switch (expr.getType()) {
        case HiveParser.TOK_TABLE_OR_COL:
          // a column no relation of the scope has
          return;
        case HiveParser.DOT:
          // a field of a struct: the struct's columns; struct(a, b).col2 reads b only
          ASTNode left = (ASTNode) expr.getChild(0);
          Matcher m = STRUCT_FIELD.matcher(text(expr, 1));
          if (left.getType() == HiveParser.TOK_FUNCTION && "struct".equalsIgnoreCase(text(left, 0))
              && m.matches() && Integer.parseInt(m.group(1)) > 0
              && Integer.parseInt(m.group(1)) < left.getChildCount()) {
            left = (ASTNode) left.getChild(Integer.parseInt(m.group(1)));
          }
          collect(left, scope, refs, tbls);
          return;
        case HiveParser.TOK_FUNCTIONSTAR:
          tbls.addAll(scope.baseTables);
          return;
        case HiveParser.TOK_QUERY:
          // IN / EXISTS sub-query
          Result result = queryExpr(expr);
          refs.addAll(result.cols);
          scope.subPreds.addAll(result.preds);
          return;
        default:
          for (int i = 0; i < expr.getChildCount(); i++) {
            collect((ASTNode) expr.getChild(i), scope, refs, tbls);
          }
      }
    }

    private Source source(Scope scope, String name) {
      for (Source src : scope.sources) {
        if (src.alias.equalsIgnoreCase(name)) {
          return src;
        }
      }
      for (Source src : scope.sources) {
        if (src.matches(name)) {
          return src;
        }
      }
      return null;
    }

    /** An unqualified column: the first relation having it; a lone relation gets it made. */
    private Column column(Scope scope, String name) {
      for (Source src : scope.sources) {
        for (Column c : src.cols) {
          if (c.getName().equalsIgnoreCase(name)) {
            return c;
          }
        }
      }
      return scope.sources.size() == 1 ? column(scope.sources.get(0), name) : null;
    }

    private Column column(Source src, String name) {
      for (Column c : src.cols) {
        if (c.getName().equalsIgnoreCase(name)) {
          return c;
        }
      }
      Map<String, Column> extra = extraCols.get(src.table);
      if (extra == null) {
        extra = Maps.newHashMap();
        extraCols.put(src.table, extra);
      }
      Column c = extra.get(name.toUpperCase());
      if (c == null) {
        c = src.base ? new Column(src.table, name)
            : new Column(src.table, name.toUpperCase(), null, null, true);
        extra.put(name.toUpperCase(), c);
      }
      return c;
    }

    /** The table a TOK_TABNAME names, from the metastore when it knows it; one object a name. */
    private Table table(ASTNode tabName) {
      String db = tabName.getChildCount() > 1 ? text(tabName, 0) : dbName;
      String name = text(tabName, tabName.getChildCount() - 1);
      String key = (db + "." + name).toLowerCase();
      Table table = tables.get(key);
      if (table == null) {
        table = dao.getTable(db, name);
        if (table == null) {
          table = new Table(db, name);
        }
        tables.put(key, table);
      }
      return table;
    }
  }
}
