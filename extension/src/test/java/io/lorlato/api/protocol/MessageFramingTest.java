/*
 * Writes one framed message with MessageFraming.Writer and reads it back with
 * MessageFraming.Reader under different size limits, checking the exact fit, the end of the
 * stream, an oversized frame and a truncated one.
 */
package io.lorlato.api.protocol;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessageFramingTest {

    @Test
    void framesRoundTripWithinTheLimitAndBreakOutsideIt() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new MessageFraming.Writer(out).write("hello".getBytes());
        byte[] bytes = out.toByteArray();

        // A limit of 5 is exactly the length of "hello", so the frame fits, and the next read at
        // the end of the stream returns null instead of throwing.
        MessageFraming.Reader reader = new MessageFraming.Reader(new ByteArrayInputStream(bytes), 5);
        assertArrayEquals("hello".getBytes(), reader.read());
        assertNull(reader.read());

        // A limit of 4 is one byte short of the payload, and the message has to say "exceeds
        // limit".
        String m = assertThrows(MessageFraming.ProtocolException.class,
                () -> new MessageFraming.Reader(new ByteArrayInputStream(bytes), 4).read()).getMessage();
        assertTrue(m.contains("exceeds limit"), m);
        // Removing the last byte leaves an incomplete frame, which must throw rather than come
        // back short.
        byte[] cut = Arrays.copyOf(bytes, bytes.length - 1);
        assertThrows(MessageFraming.ProtocolException.class,
                () -> new MessageFraming.Reader(new ByteArrayInputStream(cut), 5).read());
    }
}
