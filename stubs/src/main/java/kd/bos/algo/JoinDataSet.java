// Stand-in for the platform's kd.bos.algo.JoinDataSet: a join of two DataSets being set up.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<int[]> keys = new ArrayList<>();
    private final List<String> names = new ArrayList<>();
    // per output column: {0 = left / 1 = right, column index}
    private final List<int[]> sources = new ArrayList<>();

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new int[]{left.column(leftField), right.column(rightField)});
        return this;
    }

    public JoinDataSet select(String[] fields) {
        for (String f : fields) {
            if (left.hasColumn(f)) {
                add(f, 0, left.column(f));
            } else {
                add(f, 1, right.column(f));
            }
        }
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        for (String f : leftFields) {
            add(f, 0, left.column(f));
        }
        for (String f : rightFields) {
            add(f, 1, right.column(f));
        }
        return this;
    }

    private void add(String name, int side, int col) {
        names.add(name.trim());
        sources.add(new int[]{side, col});
    }

    public DataSet finish() {
        List<Object[]> lrows = left.remaining();
        List<Object[]> rrows = right.remaining();
        Map<List<Object>, List<Integer>> byKey = new HashMap<>();
        for (int i = 0; i < rrows.size(); i++) {
            List<Object> k = key(rrows.get(i), 1);
            if (k != null) {
                byKey.computeIfAbsent(k, x -> new ArrayList<>()).add(i);
            }
        }
        boolean[] rightUsed = new boolean[rrows.size()];
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : lrows) {
            List<Object> k = key(l, 0);
            List<Integer> matches = k == null ? null : byKey.get(k);
            if (matches != null) {
                for (int i : matches) {
                    rightUsed[i] = true;
                    out.add(row(l, rrows.get(i)));
                }
            } else if (type == JoinType.LEFT || type == JoinType.FULL) {
                out.add(row(l, null));
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int i = 0; i < rrows.size(); i++) {
                if (!rightUsed[i]) {
                    out.add(row(null, rrows.get(i)));
                }
            }
        }
        return new DataSet(names, out);
    }

    private List<Object> key(Object[] r, int side) {
        List<Object> k = new ArrayList<>(keys.size());
        for (int[] pair : keys) {
            int c = pair[side];
            Object v = c < r.length ? r[c] : null;
            if (v == null) {
                return null;
            }
            k.add(DataSet.hashKey(v));
        }
        return k;
    }

    private Object[] row(Object[] l, Object[] r) {
        Object[] o = new Object[sources.size()];
        for (int i = 0; i < o.length; i++) {
            int[] s = sources.get(i);
            Object[] from = s[0] == 0 ? l : r;
            o[i] = from == null || s[1] >= from.length ? null : from[s[1]];
        }
        return o;
    }
}
