/*
 * Wraps a stream held as a plain Object so callers can read, write and close it through simple
 * return values. Any exception's text is recorded in err instead of being thrown, and each call
 * acts on whatever setHandle last stored.
 */
package org.welrolin.x.explorer;

import java.io.Closeable;
import java.io.Flushable;
import java.io.InputStream;
import java.io.OutputStream;

public class file_android {
    public String err;
    public Object handler;

    public void setHandle(Object o) {
        this.handler = o;
    }

    /**
     * Returns the count from InputStream.read, which is -1 at end of stream, or 0 after recording
     * an error.
     */
    public int fileRead(byte[] buf) {
        try {
            return ((InputStream) this.handler).read(buf, 0, buf.length);
        } catch (Exception e) {
            this.err = e.toString();
        }
        return 0;
    }

    public boolean fileWrite(byte[] buf) {
        try {
            ((OutputStream) this.handler).write(buf);
            return true;
        } catch (Exception e) {
            this.err = e.toString();
        }
        return false;
    }

    public boolean fileClose() {
        try {
            // close runs in finally, so the handle is still closed when flush fails.
            try {
                if (this.handler instanceof Flushable) {
                    ((Flushable) this.handler).flush();
                }
            } finally {
                if (this.handler instanceof Closeable) {
                    ((Closeable) this.handler).close();
                }
            }
            return true;
        } catch (Exception e) {
            this.err = e.toString();
        }
        return false;
    }

    /**
     * err is never cleared, so this reports the most recent failure even after later calls
     * succeed.
     */
    public String getError() {
        return err;
    }
}
