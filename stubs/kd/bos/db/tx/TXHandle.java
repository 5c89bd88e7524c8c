package kd.bos.db.tx;

/**
 * Stand-in for the platform's TXHandle, closed by try-with-resources.
 */
public class TXHandle implements AutoCloseable {

    @Override
    public void close() {
    }
}
