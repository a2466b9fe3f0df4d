/*
 * Provides one InputStream and DataInput whose behaviour is picked by the mode field: a 1024-byte
 * buffered wrapper around another stream, a decoder of big-endian base-128 integers, a reader
 * bounded to one section of the LogicalDocument resource data, or a stream filled by a native
 * request. What readCount and limit mean depends on the mode: in buffered mode they are the buffer
 * fill and read position, and in section mode they are the bytes consumed and the section length.
 * In native-request mode, read hands the caller's array over through buffer, readOffset and
 * result, notifies AndroidNativeImage waiters, and loops until complete clears buffer or abort
 * sets cancelled. Instances also chain through nextStream, which detach edits.
 */
package unnamed;

import com.opera.mini.android.AndroidNativeImage;
import com.opera.mini.generic.LogicalDocument;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class MultiModeInputStream extends InputStream implements DataInput {

	// Input stream for data
    public InputStream source;
	// Data input stream
    public DataInputStream dataStream;
	// Data input buffer
    public byte[] buffer;
	// One-byte buffer for single reads in native request mode
    public byte[] singleByte;
	// Image provider
    public AndroidNativeImage image;
	// Handle returned by native code
    public int imageId;
    // Result from native handler
	public int result;
	// Set when the request has stopped
    public boolean cancelled;
    // Set when the request finished normally
    public boolean completed;
	// Source stream for var-int mode
    public InputStream stream;
    // Flags array for native image
    public int[] flags;
    // Values array for native image
    public Object[] values;

    // Buffer read total count
    public int readCount;

    // End position for read
    public int limit;

    /**
     * Counts successful load calls; load refuses once this reaches 3.
     */
    public int loadCount;

    // Target offset of the pending native read
    public int readOffset;

	// Operation start time stamp
	public long startTime;

    // Table taken from values[9]
	public Hashtable table;

    // Next in queue/list
    public MultiModeInputStream nextStream;

    // Status passed to abort
    public int status;
	// Mode/type of reader
    // -1 = buffered stream, 1 = native request, 2 = var-int stream, other = resource section
    public int mode;

    /**
     * Running total accumulated by advance.
     */
    public int skipCount;

    // Resource section reader, see create
    public MultiModeInputStream() {
    }
    // Buffered wrapper around the given stream
	public MultiModeInputStream(InputStream in) {
		// readCount and limit both start at 0, so the first read finds the buffer exhausted and
		// refills it.
		this.mode = -1;
		this.source = in;
		// Capacity of each refill; one source.read fills at most 1024 bytes.
		this.buffer = new byte[1024];
	}

	// Var-int reader over the given stream
	public MultiModeInputStream(InputStream is, int ignored) {
		this.mode = 2;
		this.stream = is;
	}
    // Stream fed by a native request
	public MultiModeInputStream(Object[] values, int[] flags, int handle) {
		this.mode = 1;
		this.singleByte = new byte[1];
		this.values = values;
		this.flags = flags;
		this.imageId = handle;
		// A new request starts with the slot at index 46 cleared, so isMarked is false until
		// markFlag runs.
		this.flags[46] = 0;
		this.table = ((Hashtable) values[9]);
		// The table moves to this reader; the shared array no longer holds it.
		values[9] = null;
	}

	// --- READ IMPLEMENTATIONS ---

    private int readRawByte() throws IOException {
        int b = this.stream.read();
        if (b == -1) {
            throw new EOFException();
        }
        return b;
    }

    // Reads a big-endian base-128 value
    private int readVarInt() throws IOException {
        // Each byte gives 7 bits and a set high bit means another byte follows; for example, 0x81
        // 0x05 gives 1, then (1 << 7) | 5 = 133. Bits shifted beyond 32 are lost.
        int g = this.readRawByte();
        int num = g & 0x7F;
        while ((g & 0x80) != 0) {
            num <<= 7;
            g = this.readRawByte();
            num |= g & 0x7F;
        }
        return num;
    }

    public final boolean hasAlpha() {
		// False when no image is attached.
		return this.image != null && this.image.hasAlpha;
	}

    public final int elapsedSince() {
		return (int) (System.currentTimeMillis() - this.startTime);
	}

    public static MultiModeInputStream create(int section) throws IOException {
		MultiModeInputStream input = new MultiModeInputStream();
		// Keeps the low 15 bits, so 0x8003 selects section 3.
		section &= 0x7FFF;
		input.dataStream = new DataInputStream(new ByteArrayInputStream(LogicalDocument.resourceData()));
		LogicalDocument document = LogicalDocument.current();
		// A short count followed by that many bytes is skipped, then a second short is read and
		// discarded, which puts the stream at a fixed point before the section seek.
		short count = input.dataStream.readShort();
		AndroidNativeImage.skipFully(input.dataStream, count);
		input.dataStream.readShort();
        // For section 2 this is 18; if sectionOffset returned 100, the skip below would pass 118
        // more bytes.
        int offset = 6 + 6 * section;
        int base = document.sectionOffset(section);
        // Reads through readByteValue, readShortValue, readInt, readLong and read stop at this
        // many bytes.
        input.limit = document.sectionLength(section);
        AndroidNativeImage.skipFully(input.dataStream, base + offset);
        return input;
	}

	public final void attachImage(AndroidNativeImage image, int limit) {
		this.image = image;
		this.limit = limit;
	}

	public final void markStart() {
		this.startTime = System.currentTimeMillis();
	}

    public final void release() {
		this.values = null;
		this.flags = null;
	}

	public final boolean isMarked() {
		return this.flags[46] != 0;
	}

    /**
     * When take is true the caller takes the table and this reader drops it.
     */
    public final Hashtable takeTable(boolean take) {
		Hashtable previous = this.table;
		if (take) {
			this.table = null;
		}
		return previous;
	}

	public final void markFlag() {
		this.flags[46] = 1;
	}

    public final void clearImage() {
		this.image = null;
	}

	public final void finish() {
		this.completed = true;
		AndroidNativeImage.notifyWaiters(this);
	}

    public final int readUpTo(int n) throws IOException {
		// Never skips past the section end; with limit 10, readCount 8 and n 5, only 2 bytes are
		// skipped and 2 is returned.
		int count = Math.min(n, this.limit - this.readCount);
		AndroidNativeImage.skipFully(this.dataStream, count);
		this.readCount += count;
		return count;
	}

	public final void advance(int count) {
		this.skipCount += count;
	}

	public final void abort(int statusCode) {
		this.cancelled = true;
		this.status = statusCode;
		AndroidNativeImage.notifyWaiters(this);
	}

	public final boolean isReleased() {
		return this.values == null;
	}

	public final int readByteValue() throws IOException {
		// At the section end, -1 is returned and nothing is consumed.
		if (this.readCount == this.limit) {
			return -1;
		}
		++this.readCount;
		return this.dataStream.readByte();
	}

	public final void complete(int value) {
		// Setting buffer to null under the lock is the signal the native-request read loop checks;
		// result then carries its return value.
		synchronized (this) {
			this.result = value;
			this.buffer = null;
			notifyAll();
		}
	}

	public final int readShortValue() throws IOException {
		// With limit 10 and readCount 9, the 2-byte read does not fit, so -1 is returned and
		// readCount stays 9.
		if (2 + this.readCount > this.limit) {
			return -1;
		}
		this.readCount += 2;
		return this.dataStream.readShort();
	}

	public final MultiModeInputStream detach(MultiModeInputStream queue) {
		MultiModeInputStream next;
		// Removing the head makes its successor the new head, which is returned.
		if (queue == this) {
			next = this.nextStream;
			this.nextStream = null;
			return next;
		} else {
			MultiModeInputStream node;
			// Otherwise the list is walked to find the node just before queue and it is spliced
			// out; if queue is absent nothing changes, and the head is returned either way.
			for (node = this; node.nextStream != null; node = node.nextStream) {
				if (node.nextStream == queue) {
					node.nextStream = queue.nextStream;
					queue.nextStream = null;
					break;
				}
			}
			return this;
		}
	}

	public final boolean load(String url) {
		if (this.loadCount >= 3) {
			return false;
		} else {
			++this.loadCount;
			this.imageId = AndroidNativeImage.openRequest(url, null);
			this.clearImage();
			// Only the first load copies the slot at index 53 into index 90, so later retries
			// leave that earlier value in place.
			if (this.loadCount == 1) {
				this.values[90] = this.values[53];
			}
			this.values[53] = url;
			this.flags[46] = 0;
			return true;
		}
	}

	@Override
	public final void readFully(byte[] b, int off, int len) throws IOException {
		// A single read of the var-int stream must deliver all len bytes; any short read throws
		// EOFException.
		if (this.stream.read(b, off, len) < len) {
			throw new EOFException();
		}
	}

	// Long: 64 bits
	@Override
	public final long readLong() {
		try {
			// Var-int mode has no 64-bit decoding and always returns -1.
			if (this.mode == 2) {
				return -1;
			} else {
				if (8 + this.readCount > this.limit) {
					return -1;
				} else {
					this.readCount += 8;
					return this.dataStream.readLong();
				}
			}
		} catch (Throwable e) {
			// Rethrows IOException unchecked because this override declares no checked exceptions.
			throw sneakyThrow(e);
		}
	}

	public final boolean isImageReady() {
		// Requires an attached image.
		return this.image.isReady();
	}

	@Override
	public final int readInt() throws IOException {
		int value;
		if (this.mode == 2) {
			value = this.readVarInt();
		} else if (4 + this.readCount > this.limit) {
			value = -1;
		} else {
			this.readCount += 4;
			value = this.dataStream.readInt();
		}
		return value;
	}

	@Override
	public final float readFloat() {
		return 0.0F;
	}

	@Override
	public final String readUTF() {
		return null;
	}

	@Override
	public final double readDouble() {
		return 0.0D;
	}

	@Override
	public final char readChar() throws IOException {
		// Decoded as a var-int and cut to 16 bits, as in readShort and readUnsignedShort.
		return (char) this.readVarInt();
	}

	public final LogicalDocument getDocument() {
		return this.image.document;
	}

	@Override
	public final boolean readBoolean() throws IOException {
		// Reads one raw byte from the var-int stream; EOFException at end of stream.
		return this.readRawByte() != 0;
	}

	@Override
	public final byte readByte() throws IOException {
		return (byte) this.readRawByte();
	}

	@Override
	public final void readFully(byte[] b) throws IOException {
		if (this.stream.read(b) < b.length) {
			throw new EOFException();
		}
	}

	@Override
	public final int skipBytes(int n) throws IOException {
		// InputStream.skip discards data by calling this class's read(byte[], int, int), so
		// skipping follows the current mode.
		return (int) this.skip(n);
	}

	@Override
	public final int readUnsignedByte() throws IOException {
		return this.readRawByte();
	}

	@Override
	public final short readShort() throws IOException {
		// Truncating cast: a decoded 70000 becomes 70000 - 65536 = 4464.
		return (short) this.readVarInt();
	}

	@Override
	public final int readUnsignedShort() throws IOException {
		return this.readVarInt();
	}

	@Override
	public final String readLine() {
		return null;
	}

	@Override
	public final int read() throws IOException {
		switch (this.mode) {
			case -1:
				// In this mode readCount is the number of bytes in buffer and limit is the next
				// index to return.
				if (this.limit == this.readCount) {
					this.readCount = this.source.read(this.buffer);
					if (this.readCount < 0) {
						return -1;
					}
					this.limit = 0;
				}
				return 0xFF & this.buffer[this.limit++];
			case 1:
				// Goes through the blocking native-request path with a one-byte array.
				int r = this.read(this.singleByte, 0, 1);
				if (r < 0) {
					return -1;
				}
				return 0xFF & this.singleByte[0];
			case 2:
				return this.stream.read();
			default:
				// At the section end the data stream is not touched.
				int value = this.readCount == this.limit ? -1 : this.dataStream.read();
				if (value < 0) {
					return -1;
				} else {
					++this.readCount;
					return value;
				}
		}
	}

	@Override
	public final int read(byte[] b, int off, int len) throws IOException {
		switch (this.mode) {
			case -1:
				if (b == null) {
					throw new NullPointerException();
				}
				if (off < 0 || len < 0 || off + len > b.length) {
					throw new IndexOutOfBoundsException();
				}
				if (len == 0) {
					return 0;
				}
				int pos;
				int remaining;
				int copied;
				// Refill the buffer through read() when it is exhausted
				if (this.limit == this.readCount) {
					int first = this.read();
					if (first < 0) {
						return -1;
					}
					pos = off + 1;
					b[off] = (byte) first;
					remaining = len - 1;
					copied = 1;
				} else {
					pos = off;
					remaining = len;
					copied = 0;
				}
				int count = Math.min(this.readCount - this.limit, remaining);
				if (count > 0) {
					System.arraycopy(this.buffer, this.limit, b, pos, count);
					this.limit += count;
				}
				return copied + count;
			case 1:
				// These three fields tell the native side where to write and how many bytes are
				// wanted.
				this.readOffset = off;
				this.result = len;
				this.buffer = b;
				AndroidNativeImage.notifyWaiters(this);

				// Block until data is available, equivalent to a blocking wait.
				while (true) {
					// Returns -1 only when both cancelled and completed are set; abort without
					// completion throws.
					if (this.cancelled) {
						if (this.completed) {
							return -1;
						}
						throw new IOException();
					}

					AndroidNativeImage image = this.image;
					if (image != null) {
						image.pumpStream(this);
					}

					if (this.buffer == null) {
						// A zero result means nothing was delivered, so the request is issued
						// again with the same arguments.
						if (this.result == 0) {
							return this.read(b, off, len);
						} else {
							return this.result;
						}
					} else {
						// Re-checks the state after each wait, passing 1000 as the wait argument.
						AndroidNativeImage.waitOn(this, 1000);
					}
				}
			case 2:
				// InputStream's version calls read() one byte at a time, which here reads the
				// var-int source stream directly.
				return super.read(b, off, len);
			default:
				// A zero-length request still goes to the data stream, even at the section end.
				if (this.readCount == this.limit && len > 0) {
					return -1;
				} else {
					// The request is trimmed to the bytes left in the section.
					int totalRead = this.dataStream.read(b, off, Math.min(len, this.limit - this.readCount));
					this.readCount += totalRead;
					return totalRead;
				}
		}
	}

	@Override
	public final void close() {
		try {
			switch (this.mode) {
				case -1:
					this.source.close();
					break;
				case 1:
					AndroidNativeImage.closeStream(this, false);
					break;
				case 2:
					this.stream.close();
					break;
				default:
					this.dataStream.close();
					// Dropping the reference makes any later section read fail instead of reading
					// a closed stream.
					this.dataStream = null;
					break;
			}
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}

	// Rethrows a checked exception from a method that declares none
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Generic erasure lets a checked Throwable pass through as if unchecked; the declared
		// RuntimeException return is never produced.
		throw (T) thrown;
	}
}
