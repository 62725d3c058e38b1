// Stand-in for the platform's kd.bos.db.tx.TX: transactions on the one shared connection of DB.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public final class TX {

    private static int depth;
    private static boolean rollback;

    private TX() {
    }

    /** Opens a transaction, or joins the one already open. */
    public static TXHandle required(String name) {
        synchronized (DB.class) {
            if (depth == 0) {
                try {
                    DB.getConnection().setAutoCommit(false);
                } catch (SQLException e) {
                    throw new KDBizException("cannot begin transaction " + name + ": " + e.getMessage());
                }
                rollback = false;
            }
            depth++;
            return new TXHandle(name);
        }
    }

    static void markRollback() {
        synchronized (DB.class) {
            rollback = true;
        }
    }

    static void end(String name) {
        synchronized (DB.class) {
            if (--depth > 0) {
                return;
            }
            Connection c = DB.getConnection();
            try {
                if (rollback) {
                    c.rollback();
                } else {
                    c.commit();
                }
            } catch (SQLException e) {
                throw new KDBizException("cannot end transaction " + name + ": " + e.getMessage());
            } finally {
                rollback = false;
                try {
                    c.setAutoCommit(true);
                } catch (SQLException ignored) {
                    // the connection is unusable anyway
                }
            }
        }
    }
}
