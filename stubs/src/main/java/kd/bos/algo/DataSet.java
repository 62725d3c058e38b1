// Stand-in for the platform's kd.bos.algo.DataSet: an in-memory table of rows.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

public class DataSet implements Iterable<Row>, AutoCloseable {

    final List<String> columns;
    final List<Object[]> rows;
    final Map<String, Integer> index = new HashMap<>();
    private int pos;

    public DataSet(List<String> columns, List<Object[]> rows) {
        this.columns = Collections.unmodifiableList(new ArrayList<>(columns));
        this.rows = new ArrayList<>(rows);
        for (int i = 0; i < this.columns.size(); i++) {
            index.putIfAbsent(key(this.columns.get(i)), i);
        }
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("no more rows");
        }
        return new Row(index, rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public DataSet copy() {
        return new DataSet(columns, remaining());
    }

    /**
     * Closing does nothing in this stub, whereas the platform's DataSet releases its underlying
     * resources when closed.
     */
    @Override
    public void close() {
    }

    public DataSet select(String fields) {
        return select(splitTopLevel(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String field : fields) {
            Parser p = new Parser(field, this);
            Expr e = p.expr();
            String alias = p.alias();
            exprs.add(e);
            names.add(alias != null ? alias : field.trim());
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            Object[] o = new Object[exprs.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = exprs.get(i).eval(r);
            }
            out.add(o);
        }
        return new DataSet(names, out);
    }

    public DataSet filter(String expr) {
        Expr e = compile(expr);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            if (Boolean.TRUE.equals(e.eval(r))) {
                out.add(r);
            }
        }
        return new DataSet(columns, out);
    }

    public DataSet where(String expr) {
        return filter(expr);
    }

    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, other, type);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return join(other, JoinType.LEFT);
    }

    public JoinDataSet fullJoin(DataSet other) {
        return join(other, JoinType.FULL);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields);
    }

    public DataSet union(DataSet other) {
        List<Object[]> out = remaining();
        out.addAll(other.remaining());
        return new DataSet(columns, out);
    }

    public DataSet orderBy(String[] fields) {
        final int[] idx = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            idx[i] = column(fields[i].trim());
        }
        List<Object[]> out = remaining();
        Collections.sort(out, (a, b) -> {
            for (int i : idx) {
                Object x = a[i];
                Object y = b[i];
                int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : compare(x, y));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        return new DataSet(columns, out);
    }

    // ---- helpers shared with JoinDataSet / GroupbyDataSet / Row ----

    List<Object[]> remaining() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    int column(String name) {
        Integer i = index.get(key(name));
        if (i == null) {
            throw new IllegalArgumentException("no column '" + name + "' in " + columns);
        }
        return i;
    }

    boolean hasColumn(String name) {
        return index.containsKey(key(name));
    }

    Expr compile(String text) {
        Parser p = new Parser(text, this);
        Expr e = p.expr();
        p.end();
        return e;
    }

    static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** Splits on commas that are outside parentheses and quotes. */
    static List<String> splitTopLevel(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            } else if (!quoted && depth == 0 && c == ',') {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        out.add(s.substring(start));
        return out;
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        return new BigDecimal(v.toString());
    }

    /** Equality as in the expression '=': numbers by value, dates by time, else equals. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b)) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        return a.equals(b);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return toDecimal(a).compareTo(toDecimal(b));
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        throw new IllegalArgumentException("cannot compare " + a + " with " + b);
    }

    /** A hash key such that two non-null values have equal keys exactly when same(a, b). */
    static Object hashKey(Object v) {
        if (v instanceof Number) {
            BigDecimal d = toDecimal(v);
            return d.signum() == 0 ? BigDecimal.ZERO : d.stripTrailingZeros();
        }
        return v;
    }

    // ---- expressions ----

    interface Expr {
        Object eval(Object[] row);
    }

    static final class Parser {
        private final List<String> tokens = new ArrayList<>();
        private final String text;
        private final DataSet ds;
        private int at;

        Parser(String text, DataSet ds) {
            this.text = text;
            this.ds = ds;
            tokenize(text);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    int j = i + 1;
                    StringBuilder sb = new StringBuilder("'");
                    while (j < s.length() && s.charAt(j) != '\'') {
                        sb.append(s.charAt(j++));
                    }
                    tokens.add(sb.toString());
                    i = j + 1;
                } else if (Character.isDigit(c)) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else if (Character.isLetter(c) || c == '_') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.')) {
                        j++;
                    }
                    tokens.add(s.substring(i, j));
                    i = j;
                } else if (i + 1 < s.length() && (s.startsWith("!=", i) || s.startsWith("<>", i)
                        || s.startsWith(">=", i) || s.startsWith("<=", i))) {
                    tokens.add(s.substring(i, i + 2));
                    i += 2;
                } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                    tokens.add(String.valueOf(c));
                    i++;
                } else {
                    throw error("unexpected character '" + c + "'");
                }
            }
        }

        private IllegalArgumentException error(String msg) {
            return new IllegalArgumentException(msg + " in expression: " + text);
        }

        private String peek() {
            return at < tokens.size() ? tokens.get(at) : null;
        }

        private boolean isWord(String w) {
            return w.equalsIgnoreCase(peek() == null ? "" : peek());
        }

        private String take() {
            if (at >= tokens.size()) {
                throw error("unexpected end");
            }
            return tokens.get(at++);
        }

        private void expect(String t) {
            String got = take();
            if (!got.equalsIgnoreCase(t)) {
                throw error("expected '" + t + "' but got '" + got + "'");
            }
        }

        void end() {
            if (at < tokens.size()) {
                throw error("unexpected '" + peek() + "'");
            }
        }

        /** After expr(): reads "alias" or "as alias" up to the end; null when there is none. */
        String alias() {
            if (at >= tokens.size()) {
                return null;
            }
            if (isWord("as")) {
                at++;
            }
            String a = take();
            if (!isName(a)) {
                throw error("bad alias '" + a + "'");
            }
            end();
            return a;
        }

        private static boolean isName(String t) {
            return Character.isLetter(t.charAt(0)) || t.charAt(0) == '_';
        }

        Expr expr() {
            Expr left = additive();
            String op = peek();
            if (op == null || !(op.equals("=") || op.equals("!=") || op.equals("<>") || op.equals(">")
                    || op.equals(">=") || op.equals("<") || op.equals("<="))) {
                return left;
            }
            at++;
            Expr right = additive();
            return r -> compareOp(op, left.eval(r), right.eval(r));
        }

        private Expr additive() {
            Expr e = term();
            while ("+".equals(peek()) || "-".equals(peek())) {
                String op = take();
                Expr l = e;
                Expr r = term();
                e = row -> arith(op.charAt(0), l.eval(row), r.eval(row));
            }
            return e;
        }

        private Expr term() {
            Expr e = primary();
            while ("*".equals(peek()) || "/".equals(peek())) {
                String op = take();
                Expr l = e;
                Expr r = primary();
                e = row -> arith(op.charAt(0), l.eval(row), r.eval(row));
            }
            return e;
        }

        private Expr primary() {
            String t = take();
            if (t.equals("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (t.startsWith("'")) {
                String s = t.substring(1);
                return r -> s;
            }
            if (Character.isDigit(t.charAt(0))) {
                BigDecimal d = new BigDecimal(t);
                return r -> d;
            }
            if (!isName(t)) {
                throw error("unexpected '" + t + "'");
            }
            if (t.equalsIgnoreCase("null")) {
                return r -> null;
            }
            if (t.equalsIgnoreCase("case")) {
                return caseWhen();
            }
            if (t.equalsIgnoreCase("cast") && "(".equals(peek())) {
                at++;
                Expr e = expr();
                expect("as");
                String type = take();
                expect(")");
                if (!type.equalsIgnoreCase("string") && !type.equalsIgnoreCase("varchar")) {
                    throw error("cast to " + type + " is not supported");
                }
                return r -> {
                    Object v = e.eval(r);
                    return v == null ? null : String.valueOf(v);
                };
            }
            int col = ds.column(t);
            return r -> col < r.length ? r[col] : null;
        }

        private Expr caseWhen() {
            List<Expr> conds = new ArrayList<>();
            List<Expr> values = new ArrayList<>();
            while (isWord("when")) {
                at++;
                conds.add(expr());
                expect("then");
                values.add(expr());
            }
            if (conds.isEmpty()) {
                throw error("case without when");
            }
            Expr otherwise = r -> null;
            if (isWord("else")) {
                at++;
                otherwise = expr();
            }
            expect("end");
            Expr fallback = otherwise;
            return r -> {
                for (int i = 0; i < conds.size(); i++) {
                    if (Boolean.TRUE.equals(conds.get(i).eval(r))) {
                        return values.get(i).eval(r);
                    }
                }
                return fallback.eval(r);
            };
        }
    }

    static Object arith(char op, Object a, Object b) {
        BigDecimal x = toDecimal(a);
        BigDecimal y = toDecimal(b);
        if (x == null || y == null) {
            return null;
        }
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            default:
                return x.divide(y, 10, RoundingMode.HALF_UP);
        }
    }

    static Boolean compareOp(String op, Object a, Object b) {
        if (op.equals("=")) {
            return a == null || b == null ? a == b : same(a, b);
        }
        if (op.equals("!=") || op.equals("<>")) {
            return a == null || b == null ? a != b : !same(a, b);
        }
        if (a == null || b == null) {
            return false;
        }
        int c = compare(a, b);
        switch (op) {
            case ">":
                return c > 0;
            case ">=":
                return c >= 0;
            case "<":
                return c < 0;
            default:
                return c <= 0;
        }
    }
}
