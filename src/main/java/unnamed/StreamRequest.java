/*
 * Reads a request reply in one of two formats and turns it into numbered VM events. mode -1, set
 * only by the constructor that takes a content type, parses a tagged stream of element, text and
 * end records (events 25 to 31); any other mode reads a header and then forwards raw data in
 * chunks (events 7 to 10). Each event is emitted by pushing values and calling signal while
 * holding the event-queue lock. Each step first rechecks cancelled, so a cancelled request stops
 * pushing at the next check.
 */
package unnamed;

import com.opera.mini.generic.LogicalDocument;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.Vector;

public class StreamRequest extends RequestThread {
    public int mode;

    /**
     * Raw mode with handle 0, no body and image id 1, all set by the inherited three-argument
     * constructor.
     */
    public StreamRequest(String url) {
        super(url, 0, 1);
    }

    public StreamRequest(String url, int handle, int headers, String postData, boolean buffered) {
        super(url, handle, headers, postData, buffered, 0);
    }

    /**
     * contentType is not stored; this constructor differs only by passing flags 1 and selecting
     * tagged mode.
     */
    public StreamRequest(String url, int handle, int headers, String postData, boolean buffered, String contentType) {
        super(url, handle, headers, postData, buffered, 1);
        this.mode = -1;
    }

    public StreamRequest(String url, int handle, String body) {
        super(url, handle, body, null, true, 0);
    }

    @Override
    public final InputStream openStream(InputStream in) {
        // Only the tagged-record mode wraps the input in a MultiModeInputStream.
        return this.mode != -1?super.openStream(in):new MultiModeInputStream(in);
    }

    /**
     * In raw mode the image stream is also closed, if execute has opened it; runRequest then
     * ignores any exception that follows, because cancelled is already set.
     */
    @Override
    public void cancel() {
        if(this.mode != -1) {
            super.cancel();
            if(this.image != null) {
                this.image.close();
            }

        } else {
            super.cancel();
        }
    }

    /**
     * Both modes push the message, or "Unspecified error" for null, then 0, emitting event 10 in
     * raw mode and 31 in tagged mode; the code argument is not pushed. A cancelled request only
     * unlocks the queue.
     */
    @Override
    public void fail(int code, String msg) {
        if(this.mode != -1) {
            LogicalDocument.eventQueue.lock();
            if(!this.cancelled) {
                LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(msg != null?msg:"Unspecified error"));
                LogicalDocument.vm.ipush(0);
                this.signal(10);
            } else {
                LogicalDocument.eventQueue.unlock();
            }
        } else {
            LogicalDocument.eventQueue.lock();
            if(!this.cancelled) {
                LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(msg != null?msg:"Unspecified error"));
                LogicalDocument.vm.ipush(0);
                this.signal(31);
            } else {
                LogicalDocument.eventQueue.unlock();
            }

        }
    }

    /**
     * The parent pushes the header values, and event 7 in raw mode or 25 in tagged mode delivers
     * them. When the request is cancelled no signal follows, since the parent has already released
     * any lock it took.
     */
    @Override
    public void sendResult(int errorCode, String resultType, Vector reply) {
        if(this.mode != -1) {
            super.sendResult(errorCode, resultType, reply);
            if(!this.cancelled) {
                this.signal(7);
            }
        } else {
            super.sendResult(errorCode, resultType, reply);
            if(!this.cancelled) {
                this.signal(25);
            }

        }
    }

    /**
     * Forwards the body in chunks of up to 10240 bytes, each pushed as a native byte array with
     * event 8. The lock is taken after the blocking read, so cancellation is rechecked under the
     * lock before anything is pushed.
     */
    public void readStream(DataInputStream in) throws IOException {
        byte[] buf = new byte[10240];

        int count;
        do {
            if(this.cancelled) {
                return;
            }

            try {
                count = in.read(buf);
            } catch (EOFException eof) {
                count = -1;
            }

            LogicalDocument.eventQueue.lock();
            if(this.cancelled) {
                LogicalDocument.eventQueue.unlock();
                return;
            }

            // A count of 0, like -1 or an EOFException, counts as end of data: event 9 is sent and
            // reading stops.
            if(count <= 0) {
                this.signal(9);
                return;
            }

            LogicalDocument.vm.apush(LogicalDocument.vm.wrapNativeByteArrayData(buf, 0, count));
            this.signal(8);
        } while(!this.cancelled);

    }

    @Override
    public final void readBody(DataInputStream in) throws IOException {
        if(this.mode != -1) {
            // The first byte names the encoding; only 1 is accepted, and anything else is reported
            // through fail.
            switch(in.readByte()) {
            case 0:
            case 2:
            default:
                this.fail(0, "Unsupported encoding");
                return;
            case 1:
                this.readHeader(in);
                if(!this.cancelled) {
                    // One byte between the header and the raw data is read and discarded.
                    in.read();
                    this.readStream(in);
                }
            }
        } else {
            // Holds the names of open elements so that a close record (tag 4) can report which
            // element it ends.
            Stack openElements = new Stack();
            if(in.readByte() != 1) {
                this.fail(0, "Unsupported encoding");
                return;
            }
            this.readHeader(in);
            if(!this.cancelled) {
                byte tag;
                // Each record is read in full before the lock is taken, so blocking reads never
                // happen while the lock is held. Tag 2 carries a name, a short pair count and
                // twice that many strings; tags 3 and 6 carry one string; other tags carry
                // nothing.
                do {
                    tag = in.readByte();
                    String value;
                    String[] data;
                    switch(tag) {
                    case 2:
                        value = in.readUTF();
                        // A pair count of 2 reads 4 strings; zero or a negative count gives no
                        // array, which is pushed later as 0.
                        int count = in.readShort() << 1;
                        if(count > 0) {
                            data = new String[count];

                            for(int i = 0; i < count; ++i) {
                                data[i] = in.readUTF();
                            }
                        } else {
                            data = null;
                        }
                        break;
                    case 3:
                    case 6:
                        value = in.readUTF();
                        data = null;
                        break;
                    default:
                        value = null;
                        data = null;
                    }

                    LogicalDocument.eventQueue.lock();
                    if(this.cancelled) {
                        LogicalDocument.eventQueue.unlock();
                        return;
                    }

                    // Tag 1 emits 26, tag 2 emits 27 with name and attributes, tag 3 emits 28 with
                    // text, tag 4 emits 29 with the popped name, tag 5 emits 30, and tag 6 emits
                    // 31 with the message and 0.
                    switch(tag) {
                    case 1:
                        this.signal(26);
                        break;
                    case 2:
                        openElements.push(value);
                        LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(value));
                        int array;
                        if(data != null) {
                            LogicalDocument.vm.allocateNativeArrayData(data.length);

                            for(int i = 0; i < data.length; ++i) {
                                LogicalDocument.vm.addNativeString(data[i]);
                            }

                            array = LogicalDocument.vm.wrapNativeArrayData();
                        } else {
                            array = 0;
                        }

                        LogicalDocument.vm.apush(array);
                        this.signal(27);
                        break;
                    case 3:
                        LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(value));
                        this.signal(28);
                        break;
                    case 4:
                        LogicalDocument.vm.apush(LogicalDocument.vm.wrapString((String)openElements.pop()));
                        this.signal(29);
                        break;
                    case 5:
                        this.signal(30);
                        break;
                    case 6:
                        LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(value));
                        LogicalDocument.vm.ipush(0);
                        this.signal(31);
                        break;
                    default:
                        LogicalDocument.vm.apush(LogicalDocument.vm.wrapString("Protocol error (" + tag + ")"));
                        LogicalDocument.vm.ipush(0);
                        this.signal(31);
                        // Treating an unknown tag as tag 6 ends the loop after the protocol error
                        // has been reported.
                        tag = 6;
                    }
                } while(!this.cancelled && tag != 5 && tag != 6);
            }

        }
    }
}
