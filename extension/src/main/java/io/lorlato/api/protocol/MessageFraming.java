package io.lorlato.api.protocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Length-prefixed frames on a byte stream: a 4-byte big-endian length, then that many bytes. The
 * reader checks the length before it allocates, so a peer cannot make it hold more than its limit.
 */
public final class MessageFraming {

    private MessageFraming() {
    }

    /** A stream that breaks the framing: a frame over the limit, or one cut short. */
    public static final class ProtocolException extends IOException {

        private static final long serialVersionUID = 1L;

        public ProtocolException(String message) {
            super(message);
        }
    }

    public static final class Reader {

        private final InputStream in;
        private final int maxFrameBytes;

        public Reader(InputStream in, int maxFrameBytes) {
            this.in = in;
            this.maxFrameBytes = maxFrameBytes;
        }

        /** The next frame, or null when the stream ends cleanly between frames. */
        public byte[] read() throws IOException {
            byte[] header = in.readNBytes(4);
            if (header.length == 0) {
                return null;
            }
            if (header.length < 4) {
                throw new ProtocolException("truncated frame header");
            }
            int length = ((header[0] & 0xff) << 24) | ((header[1] & 0xff) << 16)
                    | ((header[2] & 0xff) << 8) | (header[3] & 0xff);
            // A length past 2^31 reads as negative; it is over any limit as well.
            if (length < 0 || length > maxFrameBytes) {
                throw new ProtocolException("frame of " + Integer.toUnsignedString(length)
                        + " bytes exceeds limit of " + maxFrameBytes);
            }
            byte[] frame = in.readNBytes(length);
            if (frame.length < length) {
                throw new ProtocolException("truncated frame: " + frame.length + " of " + length + " bytes");
            }
            return frame;
        }
    }

    public static final class Writer {

        private final OutputStream out;

        public Writer(OutputStream out) {
            this.out = out;
        }

        /** Writes one frame and flushes, so the peer sees it whole at once. */
        public void write(byte[] frame) throws IOException {
            int n = frame.length;
            out.write(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
            out.write(frame);
            out.flush();
        }
    }
}
