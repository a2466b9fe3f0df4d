/*
 * Runs one native request on its own thread and hands the reply back to the Bream VM. The
 * constructor takes a handle and registers the request in LogicalDocument.pendingRequests under an
 * increasing id. run initializes AndroidNativeImage, then runRequest calls execute, which packs
 * the request fields into slot arrays, opens the image stream and passes it through openStream to
 * the subclass's readBody. Subclasses parse the reply, use readHeader to pass the status, type and
 * metadata to sendResult, and report errors through fail. runRequest releases the handle and the
 * registry entry once execute ends.
 */
package unnamed;

import com.opera.bream.vm.BreamVM;
import com.opera.mini.android.AndroidNativeImage;
import com.opera.mini.generic.LogicalDocument;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public abstract class RequestThread extends Thread {
    public String name;
    public MultiModeInputStream image;
    public int option;
    public int handle;
    public boolean cancelled;
    public int flags;
    public Integer requestId;
    private static int requestCounter;
    public int imageId;
    public String body;
    public String extraData;
    public boolean compressed;

    /**
     * Goes through the body-string constructor with a null body and no extra data; imageId 1 makes
     * execute use that id instead of asking openRequest for one.
     */
    public RequestThread(String url, int handle, int headers) {
        this(url, handle, null, null, true, 0);
        this.imageId = 1;
    }

    public RequestThread(String url, int handle, int headers, String extraData, boolean compressed, int flags) {
        // headers is a native array index whose pairs become the body string.
        this(url, handle, parseOptions(headers), extraData, compressed, flags);
    }

    // Joins the native key/value array into "key:value" lines.
    private static String parseOptions(int nativeIndex) {
        // Index 0 means no headers, giving a null body that execute later replaces with an empty
        // string.
        if(nativeIndex == 0) {
            return null;
        } else {
            StringBuffer options = new StringBuffer();
            int count = LogicalDocument.vm.getNativeArraySize(nativeIndex);

            // Attached before the loop, which reads the entries back out of BreamVM.intCode.
            LogicalDocument.vm.attachNativeIntCode(nativeIndex, count);

            // count >> 1 pairs are joined, so an odd last element is dropped; entries k0,v0,k1,v1
            // give "k0:v0\nk1:v1", with no newline before the first line.
            for(int i = 0; i < count >> 1; ++i) {
                if(options.length() != 0) {
                    options.append('\n');
                }

                options.append(LogicalDocument.vm.loadString(BreamVM.intCode[i << 1]));
                options.append(':');
                options.append(LogicalDocument.vm.loadString(BreamVM.intCode[(i << 1) + 1]));
            }

            return options.toString();
        }
    }

    public RequestThread(String url, int handle, String body, String extraData, boolean compressed, int flags) {
        this(url, handle);
        this.body = body;
        this.extraData = extraData;
        this.compressed = compressed;
        this.flags = flags;
    }

    public InputStream openStream(InputStream in) {
        return in;
    }

    /**
     * Ids start at 1 and come from a shared static counter; the entry put into pendingRequests
     * here is removed only by runRequest.
     */
    public RequestThread(String name, int handle) {
        this.name = name;
        this.handle = LogicalDocument.allocateHandle(handle);
        this.requestId = new Integer(++requestCounter);
        LogicalDocument.pendingRequests.put(this.requestId, this);
    }

    /**
     * Only sets the flag; work stops at the next point that checks cancelled.
     */
    public void cancel() {
        this.cancelled = true;
    }

    public abstract void readBody(DataInputStream in) throws IOException;

    public abstract void fail(int code, String msg);

    public final void signal(int event) {
        // A zero handle has no listener, so the event is dropped and a lock taken for it released.
        if(this.handle != 0) {
            LogicalDocument.eventQueue.signal(LogicalDocument.handleOf(this.handle), event);
        } else {
            LogicalDocument.eventQueue.release();
        }

    }

    public final void wakeVm() {
        if(this.handle != 0) {
            LogicalDocument.eventQueue.wake(LogicalDocument.handleOf(this.handle));
        }

    }

    /**
     * Pushes three values in order: the error code, the wrapped MIME string, and either a native
     * string array of the reply or 0 when the reply is null or empty. With a zero handle nothing
     * is pushed; on the pushing path the queue lock is left held, and StreamRequest's override
     * follows with signal.
     */
    public void sendResult(int errorCode, String retMime, Vector reply) {
        if(this.handle != 0) {
            LogicalDocument.eventQueue.lock();
            if(this.cancelled) {
                LogicalDocument.eventQueue.unlock();
            } else {
                LogicalDocument.vm.ipush(errorCode);
                LogicalDocument.vm.apush(LogicalDocument.vm.wrapString(retMime));
                if(reply != null && !reply.isEmpty()) {
                    LogicalDocument.vm.allocateNativeArrayData(reply.size());
                    Enumeration items = reply.elements();

                    while(items.hasMoreElements()) {
                        LogicalDocument.vm.addNativeString((String)items.nextElement());
                    }

                    LogicalDocument.vm.apush(LogicalDocument.vm.wrapNativeArrayData());
                } else {
                    LogicalDocument.vm.apush(0);
                }

            }
        }
    }

    /**
     * The two 94-entry arrays are filled at fixed slot positions and passed to
     * AndroidNativeImage.open.
     */
    public void execute() throws IOException {
        Object[] values = new Object[94];
        int[] attrs = new int[94];
        if(this.body == null) {
            this.body = "";
        }

        values[64] = this.body.getBytes();
        attrs[65] = this.compressed?1:0;
        if(this.extraData != null) {
            attrs[29] = 3;
        } else {
            attrs[29] = 1;
        }

        values[42] = this.extraData;
        attrs[37] = this.flags;
        values[53] = this.name;
        attrs[93] = this.option;
        int id;
        if(this.imageId != 0) {
            id = this.imageId;
        } else {
            id = AndroidNativeImage.openRequest(this.name, null);
        }

        // The stream is kept in image so StreamRequest.cancel can close it from another thread.
        this.image = AndroidNativeImage.open(values, attrs, id);

        // The finally closes the image even when the request was cancelled before reading or
        // readBody throws.
        try {
            if(!this.cancelled) {
                this.readBody(new DataInputStream(this.openStream(this.image)));
            }
        } finally {
            this.image.close();
        }

    }

    @Override
    public void run() {
        AndroidNativeImage.initialize();
        this.runRequest();
    }

    /**
     * Exceptions from execute become fail(0, message), using toString when getMessage is null,
     * unless the request was cancelled, in which case they are dropped; the handle and registry
     * entry are released in both cases.
     */
    public final void runRequest() {
        try {
            this.execute();
        } catch (Exception ex) {
            if(!this.cancelled) {
                String message = ex.getMessage();
                if(message == null) {
                    message = ex.toString();
                }

                this.fail(0, message);
            }
        }

        LogicalDocument.releaseHandle(this.handle);
        LogicalDocument.pendingRequests.remove(this.requestId);
    }

    /**
     * Reads a short status, skips one UTF string, reads the type, then a short pair count followed
     * by twice that many UTF strings, so a count of 3 reads 6 strings. A negative count makes the
     * Vector constructor throw, which runRequest reports through fail.
     */
    public final void readHeader(DataInputStream in) throws IOException {
        short code = in.readShort();
        in.readUTF();
        String type = in.readUTF();
        int count = in.readShort() << 1;
        Vector metaData = new Vector(count);

        for(int i = 0; i < count; ++i) {
            metaData.addElement(in.readUTF());
        }

        this.sendResult(code, type, metaData);
    }
}
