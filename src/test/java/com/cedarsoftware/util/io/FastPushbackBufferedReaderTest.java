package com.cedarsoftware.util.io;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.junit.Test;

public class FastPushbackBufferedReaderTest {

    @Test
    public void readsWithOneCharacterOfPushbackAndTracksThePlace() throws Exception {
        FastPushbackBufferedReader reader = new FastPushbackBufferedReader(new StringReader("ab\ncd"));
        assertEquals('a', reader.read());
        assertEquals('b', reader.read());
        assertEquals('\n', reader.read());
        assertEquals(2, reader.getLine());
        assertEquals(0, reader.getCol());

        reader.unread('\n');
        assertEquals(1, reader.getLine());
        assertEquals('\n', reader.read());
        assertEquals('c', reader.read());
        assertEquals(1, reader.getCol());
        reader.unread('c');
        assertEquals(0, reader.getCol());
        assertEquals('c', reader.read());
        assertEquals('d', reader.read());
        assertEquals(2, reader.getCol());
        assertEquals("ab\ncd", reader.getLastSnippet());
        assertEquals(-1, reader.read());
        assertEquals("ab\ncd", reader.getLastSnippet());

        // Only one character is held back: a second unread replaces the first.
        reader.unread('x');
        reader.unread('y');
        assertEquals('y', reader.read());
        assertEquals(-1, reader.read());
    }

    @Test
    public void snippetKeepsTheLast256Characters() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 300; i++) {
            text.append((char) ('a' + i % 26));
        }
        FastPushbackBufferedReader reader = new FastPushbackBufferedReader(new StringReader(text.toString()));
        for (int i = 0; i < 300; i++) {
            reader.read();
        }
        assertEquals(text.substring(44), reader.getLastSnippet());
    }
}
