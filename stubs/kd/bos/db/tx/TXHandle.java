// Stand-in for the host platform's transaction handle; the in-memory store commits each save at once.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
