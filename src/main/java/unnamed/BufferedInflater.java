package unnamed;

import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Inflater for raw deflate data that keeps count of its output.
 */
public final class BufferedInflater extends Inflater {

    public BufferedInflater() {
        // nowrap: the input has no zlib header or checksum.
        super(true);
    }

    public final int inflateInto(byte[] b, int off, int len) throws IOException {
        int inflateCount = 0;
        // With no array, output goes into the internal buffer at off.
        if (b == null) {
            try {
                inflateCount = this.inflate(this.buffer, off, len);
            } catch (DataFormatException ignored) {
            }
        } else {
            try {
                inflateCount = this.inflate(b, off, len);
            } catch (DataFormatException ignored) {
            }
        }
        // Corrupt input is swallowed and counts as zero bytes.
        this.totalOut += inflateCount;
        return inflateCount;
    }

    /**
     * Installs a new 32 KiB output buffer
     */
    public final void useDefaultBuffer(int level) {
        // 1 << 15 is 32768 bytes. level is not used.
        this.setBuffer(new byte[1 << 15]);
    }

    /**
     * Assign buffer and reset the inflated bytes counter
     */
    public final void setBuffer(byte[] x) {
        buffer = x;
        totalOut = 0;
    }

    /**
     * Release the inflater
     */
    @Override
    public final void end() {
        super.end();
    }

    /**
     * Set the compressed input
     */
    @Override
    public final void setInput(byte[] buf, int start, int size) {
        super.setInput(buf, start, size);
    }

    /**
     * Bytes inflated since the buffer was last set
     */
    public int totalOut;

    /**
     * Output buffer used when inflateInto is given no array
     */
    private byte[] buffer;
}
