// Stand-in for the platform's kd.bos.db.tx.TXHandle: an open transaction; commits on close unless marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    private final String name;
    private boolean closed;

    TXHandle(String name) {
        this.name = name;
    }

    public void markRollback() {
        TX.markRollback();
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(name);
        }
    }
}
