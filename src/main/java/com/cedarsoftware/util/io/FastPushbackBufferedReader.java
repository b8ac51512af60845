/*
 * A BufferedReader that allows one character to be pushed back and tracks line and column. read
 * takes the pushed-back value or the next one from the stream and records it in a 256-slot ring.
 * getLastSnippet rebuilds recent text from that ring, and unread steps the ring and the counters
 * back.
 */
package com.cedarsoftware.util.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class FastPushbackBufferedReader extends BufferedReader implements FastPushbackReader {
    /**
     * Ring of the last 256 values returned by read, including -1 at end of stream.
     */
    private final int[] buf = new int[256];
    private int idx = 0;
    /**
     * MAX_VALUE means nothing is pushed back; read never returns it, so it cannot clash with a
     * real value.
     */
    private int unread = Integer.MAX_VALUE;

    protected int line = 1;
    protected int col = 0;

    FastPushbackBufferedReader(Reader reader) {
        super(reader);
    }

    /**
     * Starts at idx, the oldest slot, and wraps around; it stops at a 0 slot (never filled) or at
     * a value appendCodePoint rejects.
     */
    public String getLastSnippet() {
        StringBuilder s = new StringBuilder();
        for (int i=idx; i < buf.length; i++)
            if (appendChar(s, i)) break;
        for (int i=0; i < idx; i++)
            if (appendChar(s, i)) break;
        return s.toString();
    }

    private boolean appendChar(StringBuilder s, int i)
    {
        try
        {
            int code = buf[i];
            if (code == 0)
            {
                return true;
            }
            s.appendCodePoint(code);
        }
        catch (Exception e)    // invalid code point (e.g. end-of-stream marker) ends the snippet
        {
            return true;
        }
        return false;
    }

    @Override
    public int read() throws IOException {
        int x;
        if (unread == Integer.MAX_VALUE) {
            x = super.read();
        } else {
            x = unread;
            unread = Integer.MAX_VALUE;
        }

        buf[idx++] = x;
        if (x == '\n') {
            line++;
            col = 0;
        } else {
            col++;
        }
        if (idx >= buf.length) {
            idx = 0;
        }
        return x;
    }

    public void unread(int c) throws IOException {
        // Holds one value only; a second unread before read overwrites the first.
        unread = c;
        if (c == '\n') {
            line--;
        } else {
            col--;
        }
        // Stepping back from 0 wraps to 255, so the next read rewrites the same slot.
        if (idx < 1) {
            idx = buf.length - 1;
        } else {
            idx--;
        }
    }

    public int getCol() {
        return col;
    }

    public int getLine() {
        return line;
    }
}
