// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: a DataSet grouping being set up.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    private final DataSet source;
    private final List<DataSet.Expr> groupExprs = new ArrayList<>();
    private final List<DataSet.Expr> sumExprs = new ArrayList<>();
    private final List<String> names = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] fields) {
        this.source = source;
        for (String f : fields) {
            groupExprs.add(source.compile(f));
            names.add(f.trim());
        }
    }

    public GroupbyDataSet sum(String expr) {
        return sum(expr, expr.trim());
    }

    public GroupbyDataSet sum(String expr, String alias) {
        sumExprs.add(source.compile(expr));
        names.add(alias.trim());
        return this;
    }

    public DataSet finish() {
        int g = groupExprs.size();
        Map<List<Object>, Object[]> groups = new LinkedHashMap<>();
        for (Object[] r : source.remaining()) {
            List<Object> k = new ArrayList<>(g);
            Object[] values = new Object[g];
            for (int i = 0; i < g; i++) {
                values[i] = groupExprs.get(i).eval(r);
                k.add(values[i] == null ? null : DataSet.hashKey(values[i]));
            }
            Object[] out = groups.get(k);
            if (out == null) {
                out = new Object[g + sumExprs.size()];
                System.arraycopy(values, 0, out, 0, g);
                groups.put(k, out);
            }
            for (int i = 0; i < sumExprs.size(); i++) {
                BigDecimal v = DataSet.toDecimal(sumExprs.get(i).eval(r));
                if (v != null) {
                    BigDecimal acc = (BigDecimal) out[g + i];
                    out[g + i] = acc == null ? v : acc.add(v);
                }
            }
        }
        return new DataSet(names, new ArrayList<>(groups.values()));
    }
}
