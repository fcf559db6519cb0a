// Stand-in for the application server's Closeable: an AutoCloseable whose close throws nothing checked.
package com.e1c.g5rt.utils.common;

public interface Closeable extends AutoCloseable {
    @Override
    void close();
}
