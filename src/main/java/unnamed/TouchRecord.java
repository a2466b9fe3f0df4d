/*
 * Decodes one of four binary record layouts from a DataInput, chosen by recordLayout, and reports
 * the decoded offset and a type code for it. Only the five-argument constructor keeps its
 * arguments; the others set the layout and -1 or 0 placeholders that read later overwrites. In
 * layouts 2 and 3 and the default layout, read adds base to the stored int, so offsets come out
 * absolute.
 */
package unnamed;

import com.opera.mini.android.MultiTouchAdapter;

import java.io.DataInput;
import java.io.IOException;

/**
 * recordLayout picks the record layout used by getOffset, getType and read: 1, 2, 3, or anything
 * else, such as the -1 set by the no-argument constructor.
 */
public final class TouchRecord extends MultiTouchAdapter {
    public boolean nonZero;
    public int recordLayout;
    public byte[] payload;
    public byte kind;
    public int length;
    public int relativeOffset;
    public boolean reversed;
    public int position;
    public byte style;
    public int[] offsets;

    public TouchRecord() {
        super(0, 0);
        this.recordLayout = -1;
        this.kind = 0;
        this.style = 0;
    }

    public TouchRecord(int key) {
        super(0, 0);
        this.recordLayout = 1;
        this.relativeOffset = -1;
    }

    public TouchRecord(int offset, byte kind, boolean reversed, byte style, int length) {
        super(0, 0);
        this.recordLayout = 3;
        this.position = offset;
        this.kind = kind;
        this.reversed = reversed;
        this.style = style;
        this.length = length;
    }

    public TouchRecord(int offset, int length) {
        super(0, 0);
        this.recordLayout = 2;
        this.relativeOffset = -1;
        this.length = -1;
        this.position = -1;
    }

    public TouchRecord(int offset, int length, int extension) {
        super(0, 0);
        this.recordLayout = 3;
        this.position = -1;
        this.kind = this.style = 0;
    }

    /**
     * Layout 1 gives -1 even after read has filled relativeOffset, and the default layout gives -1
     * rather than offsets[0].
     */
    @Override
    public final int getOffset() {
        switch(this.recordLayout) {
        case 1:
            return -1;
        case 2:
            return this.relativeOffset;
        case 3:
            return this.position;
        default:
            return -1;
        }
    }

    @Override
    public final byte getType() {
        switch(this.recordLayout) {
        case 1:
            return 0;
        case 2:
            return 1;
        case 3:
            return 2;
        default:
            return 4;
        }
    }

    @Override
    public final int read(DataInput in, int base) throws IOException {
        switch(this.recordLayout) {
        case 1:
            this.relativeOffset = in.readInt();
            this.payload = new byte[4];
            in.readFully(this.payload);
            return 0;
        case 2:
            this.relativeOffset = base + in.readInt();
            this.length = in.readUnsignedShort();
            this.position = in.readUnsignedShort();
            // The payload is as long as the larger of the two shorts: values 10 and 24 read 24
            // bytes.
            this.payload = new byte[this.length > this.position?this.length:this.position];
            in.readFully(this.payload);
            return this.relativeOffset;
        case 3:
            this.position = base + in.readInt();
            // The low three bits are kind, a clear bit 3 sets reversed, and bits 4 to 6 are style;
            // 43 gives kind 3, reversed false, style 2.
            int packed = in.readUnsignedByte();
            this.kind = (byte) (packed & 7);
            this.reversed = (packed & 8) == 0;
            this.style = (byte) ((packed & 112) >> 4);
            this.length = in.readInt();
            return this.position;
        default:
            // Uses the same bit positions as layout 3 but with kind and style swapped, plus
            // nonZero from bit 3 and reversed from bit 7, each true when its bit is clear.
            int bits = in.readUnsignedByte();
            this.style = (byte) (bits & 7);
            this.nonZero = (bits & 8) == 0;
            this.kind = (byte) ((bits & 112) >> 4);
            this.reversed = (bits & 128) == 0;
            this.relativeOffset = in.readInt();
            short count = in.readShort();
            // A count of zero or less is rejected, since offsets[0] is always read.
            if(count <= 0) {
                throw new IOException("Invalid offset count: " + count);
            }
            this.offsets = new int[count];
            // Offsets after the first are deltas from the previous one: base 100 with ints 5, 3
            // and 4 gives 105, 108 and 112.
            this.offsets[0] = base + in.readInt();

            for(int i = 1; i < count; ++i) {
                this.offsets[i] = in.readInt() + this.offsets[i - 1];
            }

            return this.offsets[0];
        }
    }
}
