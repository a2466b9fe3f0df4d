/*
 * Turns raw touch input into pinch messages for the script engine, and decodes and scales images
 * into ARGB pixel arrays. It throws AbstractMethodError for any operation a given subclass does
 * not supply. create finds MotionEvent's pointer methods by reflection and then loads the
 * scale-gesture subclass by name. supportsMultiTouch also requires the package manager to report
 * the multitouch feature. decodeImage picks one of three paths: a size-aware decoder, the platform
 * decoder through nativeDecodeImage, or inline decoding of the raw 'R', 'C' and 'X' formats.
 * Scaled results go through scaleImageRaw, which scales the edges and centre and copies the
 * corners unchanged.
 */
package com.opera.mini.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.MotionEvent;

import com.opera.mini.generic.ImageAdapter;
import com.opera.mini.generic.LogicalDocument;

import java.io.DataInput;
import java.io.IOException;
import java.lang.reflect.Method;

import unnamed.BufferedInflater;

public abstract class MultiTouchAdapter {

    /**
     * Reflective handles shared by every instance; they are filled only by create and stay null
     * until it succeeds.
     */
    private static Method getPointerCount = null;
    private static Method getX = null;
    private static Method getY = null;
    /**
     * Becomes true once create finds getPointerCount, and is never reset afterwards.
     */
    private static boolean hasMultiTouchEvents = false;
    public static char[][] currentKeyMap = null;
    /**
     * Event time of the most recent touch, cast to int; sendPinchEvent pushes it as the last
     * argument of every pinch call.
     */
    public int lastTouchEvent = 0;
    public int recordLayout;
    private static final Integer[] ONE = new Integer[] {new Integer(1)};

    public MultiTouchAdapter() {
    }

    public MultiTouchAdapter(int i) {
    }

    public MultiTouchAdapter(int i, int j) {
    }

    public MultiTouchAdapter(int i, int j, int k) {
    }

    /**
     * Calls hasSystemFeature through reflection. Any exception, such as a missing method, a null
     * result or a failed subclass load, yields false. A true result also means create has already
     * set the static reflection handles.
     */
    public static boolean supportsMultiTouch(Context context) {
        try {
            Method mt = PackageManager.class
                .getDeclaredMethod("hasSystemFeature", new Class[] {String.class});
            Boolean supported = (Boolean) mt.invoke(context.getPackageManager(),
                new Object[] {"android.hardware.touchscreen.multitouch"});
            if (!supported.booleanValue()) {
                return false;
            }

            // Whatever create returns here is discarded; it only checks that an adapter can
            // actually be built.
            return create(context) != null;
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * The subclass is loaded by name, so any failure to find it or its Context constructor reaches
     * create as an exception.
     */
    private static MultiTouchAdapter createScaleGestureDetector(Context context)
        throws Exception {
        return (MultiTouchAdapter)
            Class.forName("com.opera.mini.android.ScaleGestureDetectorAdapter")
                .getConstructor(new Class[] {Context.class})
                .newInstance(new Object[] {context});
    }

    public static MultiTouchAdapter create(Context context) {
        try {
            // getDeclaredMethod throws NoSuchMethodException rather than returning null, so a
            // missing method ends in the catch below.
            getPointerCount = MotionEvent.class.
                    getDeclaredMethod("getPointerCount", (Class [] ) null);
            if (getPointerCount != null) {
                hasMultiTouchEvents = true;
                getX = MotionEvent.class.
                        getDeclaredMethod("getX", new Class[]{int.class});
                getY = MotionEvent.class.
                        getDeclaredMethod("getY", new Class[]{int.class});
            }
        } catch (Exception ex) {
            // reflection failed, no multitouch support
            return null;
        }

        // Reflection alone does not guarantee an adapter; if the gesture subclass cannot be built,
        // callers get null just as if multitouch were absent.
        try {
            // Pinch detection support
            return createScaleGestureDetector(context);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Touch-handling subclasses override this; it returns true when they consume the event.
     */
    public boolean onTouchEvent(MotionEvent event) {
        throw new AbstractMethodError();
    }

    /**
     * The engine receives focusX, focusY, span and lastTouchEvent in that push order, between
     * prepareCall and invoke. Reordering the pushes changes which value the invoked handler sees
     * in each argument.
     */
    public void sendPinchEvent(int msgType, int focusX, int focusY, int span) {
        LogicalDocument.program.prepareCall();
        LogicalDocument.vm.ipush(focusX);
        LogicalDocument.vm.ipush(focusY);
        LogicalDocument.vm.ipush(span);
        LogicalDocument.vm.ipush(lastTouchEvent);
        LogicalDocument.program.invoke(msgType);
    }

    public static int getMultitapNewlineKey() {
        return 0x0030;
    }

    public static int getMultitapPlusKey() {
        return 0x0030;
    }

    /**
     * The hex cases are negative ints (0xFFFFFFFF is -1, 0xFFFFFFF9 is -7), so every input method
     * that gets 0x0023 also makes useBreamKeymap true.
     */
    public static int getMultitapShiftKey() {
        switch (getInputMethod()) {
            case 0xFFFFFFFD:
            case 0xFFFFFFFB:
            case 0xFFFFFFFC:
            case 0xFFFFFFF9:
            case 0xFFFFFFFF:
                return 0x0023;
            default:
                return 0x002a;
        }
    }

    public static int getMultitapSpaceKey() {
        return 0x0030;
    }

    public static int getInputMethod() {
        return AndroidNativeImage.inputMethod;
    }

    public static boolean useBreamKeymap() {
        // Any negative input-method code selects this keymap, and zero or positive codes do not.
        return getInputMethod() < 0;
    }

    public static boolean useMultitapPostfixDigit() {
        return false;
    }

    /**
     * Orders by getOffset first and uses getType only to break ties. For example, two entries both
     * at offset 10 with types 2 and 1 compare as 1. The argument must be a MultiTouchAdapter,
     * otherwise the cast throws ClassCastException.
     */
    public int compareTo(Object o) {
        int offsetdiff = getOffset() - ((MultiTouchAdapter) o).getOffset();
        if (offsetdiff == 0) {
            return getType() - ((MultiTouchAdapter) o).getType();
        }
        return offsetdiff;
    }

    // Each subclass fills only its own part of this surface: touches, records or images.
    public int getOffset() { throw new AbstractMethodError(); }
    public byte getType() { throw new AbstractMethodError(); }
    public int read(DataInput in, int version) throws IOException { throw new AbstractMethodError(); }
    public ImageAdapter createRGBImage
            (int [] rgb, int width, int height, boolean hasAlpha, boolean processAlpha) { throw new AbstractMethodError(); }
    public ImageAdapter createImage(int width, int height) { throw new AbstractMethodError(); }
    public ImageAdapter nativeDecodeImage
            (byte [] data, int offset, int length, boolean processAlpha) { throw new AbstractMethodError(); }

    /**
     * Returns a new inflater on each call. decodeImage gets its inflaters through
     * LogicalDocument.platform rather than calling this directly.
     */
    public BufferedInflater createInflater() {
        return new BufferedInflater();
    }

    /**
     * Does nothing here, so the 'X' path leaves rgb unchanged when
     * AndroidNativeImage.nativeEciSupported is true and no subclass overrides this.
     */
    public void nativeDecodeECI(byte [] packed, int [] rgb, int count) {
    }

    /**
     * width and height of -1 mean the caller gave no target size. scalePercentage is in 1/256
     * units: 256 means unscaled, and -1 means derive it from width and height. When unscaledImage
     * is non-null, slot 0 may receive the platform-decoded image before it is rescaled.
     */
    public ImageAdapter decodeImage(byte [] data, int offset, int length,
                int width, int height, int scalePercentage, ImageAdapter [] unscaledImage,
                boolean processAlpha) throws Throwable {
        ImageAdapter image = null;
        if (width == 0 || height == 0 || scalePercentage == 0) {
            return null;
        }

        // This path runs only when the native-decoder flag is off and the data starts with none of
        // 'R', 'C', 'X' or the 0x89 PNG signature byte. The else-if below catches the remaining
        // non-raw data.
        if ((data[offset]  != 'R') && (data[offset]  != 'C') && (data[offset]  != 'X')
                    && (!AndroidNativeImage.useNativeDecoder && data[offset] != (byte) 0x89)) {
            if (scalePercentage == -1) {
                int [] decodedImageSize = new int[3];
                int decodedWidth = 0;
                int decodedHeight = 0;
                if ((length < 4 || data[offset] != 'R') && data[offset] != 'C' && data[offset] != 'X') {
                    // A PNG stores its IHDR width and height as ints at bytes 16 and 20, which is
                    // why at least 23 bytes are required.
                    if (length >= 23 && data[offset] == (byte) 0x89) {
                        // PNG image size allocation
                        decodedWidth  = LogicalDocument.readInt(data, offset + 16);
                        decodedHeight = LogicalDocument.readInt(data, offset + 20);
                    } else if (data[offset] == (byte) 0xff && data[offset + 1] == (byte) 0xd8) {
                        // JPEG image size allocation
                        int marker = 2;
                        // Walks the JPEG markers. Repeated 0xff fill bytes are skipped and a 0x00
                        // stuffed byte stops the walk. TEM and RST0-7 carry no length. SOF0 and
                        // SOF2 keep the height at marker+4 and the width at marker+6. Every other
                        // segment is jumped over by its two-byte length.
                        while (marker < length && data[offset + marker] == (byte) 0xff) {
                            marker++;
                            if (data[offset + marker] == (byte) 0xff) {
                                continue;
                            }
                            if (data[offset + marker] ==  0x00) {
                                break;
                            }
                            // TEM, RST
                            if (data[offset + marker] ==  0x01
                                    || (data[offset + marker] >= (byte) 0xd0
                                    && data[offset + marker] <= (byte) 0xd7)) {
                                marker++;
                                continue;
                            }
                            // SOF
                            if (data[offset + marker] == (byte) 0xc0 || data[offset + marker] == (byte) 0xc2) {
                                decodedWidth = LogicalDocument.readShort(data, offset + marker + 6);
                                decodedHeight = LogicalDocument.readShort(data, offset + marker + 4);
                                break;
                            } else {
                                // marker now points at the length field, and the length counts its
                                // own two bytes, so the addition lands on the next segment's 0xff.
                                marker++;
                                marker += LogicalDocument.readShort(data, offset + marker);
                            }
                        }
                    }
                    decodedImageSize[1] = (decodedWidth * decodedHeight) * AndroidNativeImage.bytesPerPixel;
                    // These statics carry the header dimensions to the scale calculation below.
                    AndroidNativeImage.lastDecodedWidth = decodedWidth;
                    AndroidNativeImage.lastDecodedHeight = decodedHeight;
                    decodedImageSize[2]  = decodedImageSize[1];
                    decodedImageSize[0]  = decodedImageSize[1];
                } else {
                    if (data[offset] == (byte) 'X') {
                        decodedImageSize[0] = data[offset + 1] << 3
                                | (7 & data[offset + 2] >>> 5) * ((0x1f & data[offset + 2]) << 6)
                                | (0x3f & data[offset + 3] >>> 2) * AndroidNativeImage.bytesPerPixel;
                    } else {
                        decodedImageSize[0] = data[offset + 1] * data[offset + 2] * AndroidNativeImage.bytesPerPixel;
                    }
                    AndroidNativeImage.lastDecodedWidth = 0;
                    AndroidNativeImage.lastDecodedHeight = 0;
                    decodedImageSize[2] = decodedImageSize[0];
                    decodedImageSize[1] = decodedImageSize[0];
                }

                int fullWidth  = AndroidNativeImage.lastDecodedWidth;
                int fullHeight = AndroidNativeImage.lastDecodedHeight;

                // Unknown dimensions, such as a JPEG walk that found no SOF marker, give null
                // instead of dividing by zero.
                if (fullWidth <= 0 || fullHeight <= 0) {
                    return null;
                }
                // Takes the larger of the two axis ratios, capped at 256, so the result covers
                // both targets. For example, an 800x600 image with target 200x100 gives max(64,
                // 42) = 64.
                scalePercentage = Math.max(Math.min(256, width * 256 / fullWidth),
                                           Math.min(256, height * 256 / fullHeight));
            }

            AndroidNativeImage decoder = new AndroidNativeImage(0, 0);
            // With no scaling, the pixels are used as decoded if they already cover the target.
            // Otherwise they are upscaled bilinearly (mode 1).
            if (scalePercentage == 256) {

                int decodeResult = decoder.decode(data, offset, length, 0, false);
                if (decodeResult == 0 && decoder.width != 0 && decoder.height != 0) {
                    int imageWidth = decoder.width;
                    int imageHeight = decoder.height;
                    if (imageWidth >= width && imageHeight >= height) {
                        image = createRGBImage(decoder.pixels, decoder.width, decoder.height, false, processAlpha);
                    } else {
                        image = createScaledRGBImage(decoder.pixels, decoder.width, decoder.height,
                                                           width, height, 1);
                    }
                }
            } else {
                // The final true asks for dimensions only; the result packs width in the high 16
                // bits and height in the low 16 bits.
                int decodeResult = decoder.decode(data, offset, length, 0, true);
                int decodedWidth = (decodeResult & 0xffff0000) >> 16;
                int decodedHeight = decodeResult & 0x0000ffff;

                // pick the decoder scale level whose size is just above the requested one
                int encoderScaleLevel = 3;
                // Picks the largest shrink level whose size (256 >> level) still exceeds the
                // requested scale. For scale 64 the level goes 3 to 2 to 1 and stops, because 128
                // > 64, so the decoder gives half size. For scale 20 it stays at 3 (1/8).
                while (encoderScaleLevel > 0 && 256 >> encoderScaleLevel <= scalePercentage) {
                    encoderScaleLevel--;
                }
                // If the chosen level would shrink either side to zero pixels, return null.
                if (decodedWidth >> encoderScaleLevel == 0 || decodedHeight >> encoderScaleLevel == 0) {

                    return null;
                }

                decodeResult = decoder.decode(data, offset, length, encoderScaleLevel, false);
                if (decodeResult == 0) {
                    int realWidth  = width;
                    int realHeight = height;
                    if (realWidth == -1 || realHeight == -1) {
                        // (65535 + (s*d << 8)) >> 16 computes ceil(s*d/256). For example, scale 64
                        // and height 600 give 9830400 + 65535 >> 16 = 150.
                        realHeight = (65535 + (scalePercentage  * decodedHeight << 8)) >> 16;
                        realWidth = (65535 + (scalePercentage  * decodedWidth << 8)) >> 16;
                    }
                    // Mode 0 (nearest) is used when shrinking and mode 1 (bilinear) when growing.
                    int scaleMode = (decoder.width >= realWidth && decoder.height >= realHeight) ?
                                 0 : 1;
                    image = createScaledRGBImage(decoder.pixels,  decoder.width, decoder.height,
                                                realWidth, realHeight, scaleMode);
                }
            }
        } else if ((data[offset]  != 'R') && (data[offset]  != 'C') && (data[offset]  != 'X')) {
            image = nativeDecodeImage(data, offset, length, processAlpha);
            if (image == null) {
                return null;
            }
            int realWidth = width;
            int realHeight = height;
            // 256 keeps the decoded size. Other percentages get a ceiling-rounded height and a
            // width taken from the aspect ratio, at least 1. A value of -1 keeps the caller's
            // width and height.
            if (scalePercentage == 256) {
                realHeight = image.getHeight();
                realWidth = image.getWidth();
            } else if (scalePercentage != -1) {
                realHeight = (65535 + (scalePercentage  * image.getHeight() << 8)) >> 16;
                realWidth = Math.max(1, realHeight * image.getWidth() / image.getHeight());
            }
            if (image.getHeight() != realHeight || image.getWidth() != realWidth) {
                if (unscaledImage != null) {
                    // The original is handed back through the out-parameter before image is
                    // replaced by the scaled copy.
                    unscaledImage[0] = image;
                }
                // Upscaling an image with alpha uses mode 2 and an opaque one uses mode 1;
                // shrinking uses 0. The zero insets make the nine-patch call a plain scale of the
                // whole image.
                int scaleMode = (realHeight > image.getHeight() || realWidth > image.getWidth()) ?
                                  (image.hasAlpha ? 2 : 1) : 0;
                image = image.createNinePatchFromRegion(0, 0, image.getWidth(), image.getHeight(), realWidth, realHeight, 0, 0, 0, 0, scaleMode, image.hasAlpha);
            }
        } else {
            // raw 'R', 'C' and 'X' images
            int rawWidth;
            int rawHeight;
            // 'X' headers pack 11-bit width and height into bytes 1-3, so each side is at most
            // 2047. 'R' and 'C' use one byte per side.
            int headerLength = (data[offset] == 'X') ? 4 : 3;
            if (length < headerLength) {
                return null;
            }
            if (data[offset] == 'X') {
                rawWidth = (0xff & data[offset + 1]) << 3 | 7 & data[offset + 2] >>> 5;
                rawHeight = (0x1f & data[offset + 2]) << 6 | 0x3f & data[offset + 3] >>> 2;
            } else {
                rawWidth = 0xff & data[offset + 1];
                rawHeight = 0xff & data[offset + 2];
            }
            // 'R' needs four bytes per pixel after the 3-byte header. For example, a 2x2 image
            // needs length of at least 19.
            if (rawWidth <= 0 || rawHeight <= 0
                    || (data[offset] == 'R' && (length - 3) / 4 < rawWidth * rawHeight)) {
                return null;
            }
            int [] rgb = new int[rawWidth * rawHeight];
            if (data[offset] == 'R') {
                int src = offset + 3;
                for (int p = 0; p < rawWidth * rawHeight; p++, src += 4) {
                    rgb[p] = ((0xff & data[src]) << 24) + ((0xff & data[src + 1]) << 16)
                            + ((0xff & data[src + 2]) << 8) + (0xff & data[src + 3]);
                }
            } else if (data[offset] == 'C') {
                // 'C' inflates two bytes per pixel. Each 4-bit channel is widened by repeating its
                // nibble, so 0x8F in the first byte gives alpha 0x88 and red 0xFF.
                byte [] packed = new byte[rawWidth * rawHeight << 1];
                BufferedInflater inflater = LogicalDocument.platform.createInflater();
                inflater.setBuffer(packed);
                inflater.setInput(data, offset + 3, length - 3);
                inflater.inflateInto(null, 0, packed.length);
                inflater.end();
                // two bytes per pixel, 4 bits per channel
                for (int pos = 0; pos < rawWidth * rawHeight << 1; pos += 2) {
                    int a = (0xf0 & packed[pos]) >>> 4 | 0xf0 & packed[pos];
                    int r = (0xf & packed[pos]) << 4 | 0xf & packed[pos];
                    int g = (0xf0 & packed[pos + 1]) >>> 4 | 0xf0 & packed[pos + 1];
                    int b = (0xf & packed[pos + 1]) << 4 | 0xf & packed[pos + 1];
                    // pos is always even, so (pos + 1) >> 1 equals pos / 2, the pixel index.
                    rgb[(pos + 1) >> 1] = b + ((a << 24) + (r << 16) + (g << 8));
                }
            } else {
                // 'X' inflates three bytes per pixel, holding four 6-bit channels.
                byte [] packed = new byte[3 * (rawWidth * rawHeight)];
                BufferedInflater inflater = LogicalDocument.platform.createInflater();
                inflater.setBuffer(packed);
                inflater.setInput(data, offset + 4, length - 4);
                inflater.inflateInto(null, 0, packed.length);
                inflater.end();
                if (AndroidNativeImage.nativeEciSupported) {
                    nativeDecodeECI(packed, rgb, rawWidth * rawHeight);
                } else {
                    // three bytes per pixel, 6 bits per channel
                    for (int pos = 0; pos < 3 * (rawWidth * rawHeight); pos += 3) {
                        int a = 0xfc & packed[pos];
                        int r = 0xf0 & packed[pos] << 6 | 0x3c & packed[pos + 1] >> 2;
                        int g = 0xf0 & packed[pos + 1] << 4 | 0xc & packed[pos + 2] >> 4;
                        int b = (0x3f & packed[pos + 2]) << 2;
                        // Each channel, already shifted into the top six bits of a byte, gets its
                        // top two bits copied into the bottom; for example 0xfc becomes 0xff.
                        rgb[(pos + 2) / 3] = (b | b >> 6)
                                + (((a | a >> 6) << 24) + ((r | r >> 6) << 16) + ((g | g >> 6) << 8));
                    }
                }
            }
            // Raw formats are always created with hasAlpha true.
            image = createRGBImage(rgb, rawWidth, rawHeight, true, processAlpha);
        }
        // A result with zero height is reported as an OutOfMemoryError rather than returned.
        if (image != null && image.getHeight() == 0) {
            throw new OutOfMemoryError("");
        }

        return image;
    }

    /**
     * Takes a target size; scalePercentage -1 makes the main overload derive the scale.
     */
    public ImageAdapter decodeImage(byte [] data, int offset, int length,
            int scaledWidth, int scaledHeight, ImageAdapter [] unscaledImage) throws Throwable {
        return decodeImage(data, offset, length, scaledWidth, scaledHeight,
                                -1, unscaledImage, false);
    }

    public ImageAdapter decodeImage(byte [] data, int offset, int length,
                        int scalePercentage, ImageAdapter [] unscaledImage, boolean processAlpha) throws Throwable {
        // Takes a percentage; width and height of -1 let it derive the target size.
        return decodeImage(data, offset, length, -1, -1,
                            scalePercentage, unscaledImage, processAlpha);
    }

    public ImageAdapter decodeImage(byte [] data, int len, boolean alwaysProcessForAlpha)
            throws Throwable {
        // Decodes from offset 0 at full size (256) with no unscaled out-parameter.
        return decodeImage(data, 0, len, 256, null, alwaysProcessForAlpha);
    }

    /**
     * A negative width makes scaleImageRaw derive one from the aspect ratio, which is why the
     * width is read back as rgb.length / height.
     */
    public ImageAdapter createScaledRGBImage(int [] rgb, int srcWidth, int srcHeight, int width, int height, int scaleMode) {
        rgb = scaleImageRaw(rgb, srcWidth, srcHeight, width, height, 0, 0, 0, 0, scaleMode, false);
        return createRGBImage(rgb, rgb.length / height, height, true, true);
    }

    /**
     * m, l, n and k are the left, top, right and bottom insets kept at original size. The corners
     * are copied, the edges are scaled along one axis and the centre along both. When width < 0 it
     * is derived; for example iw 100, ih 50 and height 20 give w 40.
     */
    public int [] scaleImageRaw(int [] imageData, int iw, int ih, int width, int height, int m, int l, int n,
                        int k, int scaleMode, boolean filterAlpha) {
        int w = (width < 0)? Math.max(1, iw * height / ih) : width;
        int h = height;
        // Mode 2 is treated the same as bilinear mode 1 from here on.
        if (scaleMode == 2) {
            scaleMode = 1;
        }
        int[] i = new int[w * h];
        // top
        scaleSubImageRaw(imageData, m, 0, iw - m - n, l, iw, i, m, 0, w - m - n, l, w, scaleMode, filterAlpha);
        // center
        scaleSubImageRaw(imageData, m, l, iw - m - n, ih - l - k, iw, i, m, l, w - m - n, h - l - k, w, scaleMode, filterAlpha);
        // bottom
        scaleSubImageRaw(imageData, m, ih - k, iw - m - n, k, iw, i, m, h - k, w - m - n, k, w, scaleMode, filterAlpha);
        // left
        scaleSubImageRaw(imageData, 0, l, m, ih - l - k, iw, i, 0, l, m, h - l - k, w, scaleMode, filterAlpha);
        // right
        scaleSubImageRaw(imageData, iw - n, l, n, ih - l - k, iw, i, w - n, l, n, h - l - k, w, scaleMode, filterAlpha);
        // top left corner
        copyImageArea(imageData, 0, 0, iw, i, 0, 0, w, m, l);
        // bottom left corner
        copyImageArea(imageData, 0, ih - k, iw, i, 0, h - k, w, m, k);
        // top right corner
        copyImageArea(imageData, iw - n, 0, iw, i, w - n, 0, w, n, l);
        // bottom right corner
        copyImageArea(imageData, iw - n, ih - k, iw, i, w - n, h - k, w, n, k);
        return i;
    }

    /**
     * w1 and w2 are row strides of the source and destination. A zero width returns early, which
     * skips corners whose inset is zero.
     */
    public void copyImageArea(int [] src, int x1, int y1, int w1, int [] dst, int x2, int y2, int w2, int w, int h) {
        if (w == 0) {
            return;
        }
        for (int i = 0; i < h; i++) {
            System.arraycopy(src, x1 + w1 * (y1 + i), dst, x2 + w2 * (y2 + i), w);
        }
    }

    public void scaleSubImageRaw(int [] src, int x1, int y1, int w1, int h1, int offset1,
                                 int [] dest, int x2, int y2, int w2, int h2, int offset2,
                                 int scaleMode, boolean filterAlpha) {
        // A zero-sized region, such as an edge strip with zero inset, writes nothing.
        if (w1 == 0 || h1 == 0 || w2 == 0 || h2 == 0) {
            return;
        }

		if (w1 == w2 && h1 == h2) {
		    copyImageArea(src, x1, y1, offset1, dest, x2, y2, offset2,w1, h1);
		    return;
		}

        int sourceOffset = x1 + y1 * offset1;
        int destinationOffset = x2 + y2 * offset2;
        int x_step;
        int y_step;

        int step_limit = 512;
        // For a two-row source widened vertically, each channel is moved into bits 16-23 so the
        // per-row step keeps a 16-bit fraction. For example, alpha from 0 to 255 over h2 = 4 steps
        // by 0xFF0000/3 = 0x550000.
        if (h1 == 2 && h2 >= 2 && w1 == w2) {
            // interpolate each channel linearly between the two source rows
            int r;
            int g;
            int b;
            int al;
            int r_step;
            int g_step;
            int b_step;
            int al_step;
            int argb0;
            int argb1;
            int a0 = sourceOffset;
            int a1 = sourceOffset + w1;
            int j;
            while (a0 < a1) {
                argb0 = src[a0];
                al = (argb0 >> 8) & 0x00FF0000;
                r = argb0 & 0x00FF0000;
                g = (argb0 << 8) & 0x00FF0000;
                b = (argb0 << 16) & 0x00FF0000;

                argb1 = src[a0 + offset1];
                al_step = (((argb1 >> 8) & 0x00FF0000) - al) / (h2 - 1);
                r_step = ((argb1 & 0x00FF0000) - r) / (h2 - 1);
                g_step = (((argb1 << 8) & 0x00FF0000) - g) / (h2 - 1);
                b_step = (((argb1 << 16) & 0x00FF0000) - b) / (h2 - 1);

                y2 = destinationOffset;
                j = 0;
                while (j < h2) {
                    dest[y2] = (al & 0x00FF0000) << 8 | (r & 0x00FF0000) | ((g & 0x00FF0000) >> 8) | (b >> 16);
                    al = al + al_step;
                    r = r + r_step;
                    g = g + g_step;
                    b = b + b_step;
                    y2 = y2 + offset2;
                    j++;
                }
                a0++;
                destinationOffset++;
            }
            // vertical expand done
        } else {
            // Steps are in 8.8 fixed point. Above 512, a shrink of more than 2x, nearest sampling
            // is forced.
            x_step = (w1 << 8) / w2;
            y_step = (h1 << 8) / h2;
            if (x_step > step_limit || y_step > step_limit) {
                scaleMode = 0;
            }

            int x_max = w1 - 1;
            int y_max = h1 - 1;
            // A single source or destination row or column forces nearest sampling, which also
            // avoids dividing by h2 - 1 or w2 - 1 when they are zero.
            if (x_max == 0 || y_max == 0 || w2 == 1 || h2 == 1) {
                scaleMode = 0;
            }
            int x_float1;
            int y_float1;
            int a0;
            int ax;
            int a1;
            int b0;
            int bx;
            int b1;
            int pixel00;
            int pixel10;
            int pixel01;
            int pixel11;
            if (scaleMode == 1) {
                y2 = 0;
                while (y2 < h2) {
                    // Maps the destination row so the first and last rows line up with the source
                    // ends; a0 is the integer row and ax the 1/256 fraction. For example, h1 = 3
                    // and h2 = 5 give row 1 at 128, so a0 = 0 and ax = 128.
                    y_float1 = (y2 * y_max << 8) / (h2 - 1);
                    ax = y_float1 & 0xFF;
                    a0 = y_float1 >>> 8;
                    x2 = 0;
                    while (x2 < w2) {
                        x_float1 = (x2 * x_max << 8) / (w2 - 1);
                        bx = x_float1 & 0xFF;
                        b0 = x_float1 >>> 8;

                        // destination pixel index
                        y_float1 = x2 + destinationOffset + offset2 * y2;

                        // Neighbours are clamped so the last row and column never read past the
                        // region.
                        b1 = Math.min(b0 + 1, x_max);
                        a1 = Math.min(a0 + 1, y_max);

                        // the four neighbouring source pixels
                        pixel00 = src[b0 + sourceOffset + offset1 * a0];
                        pixel10 = src[b1 + sourceOffset + offset1 * a0];
                        pixel01 = src[b0 + sourceOffset + offset1 * a1];
                        pixel11 = src[b1 + sourceOffset + offset1 * a1];

                        // bilinear weighting, channel by channel
                        int t = ((pixel00 >>> 24) * (256 - bx) * (256 - ax)
                                 + bx* (pixel10 >>> 24)* (256 - ax)
                                 + ax * ((pixel01 >>> 24) * (256 - bx)) + ax
                                        * (bx * (pixel11 >>> 24))
                                       )
                                        >>> 16 << 24;
                        // Without alpha filtering the output is forced opaque; the blended alpha
                        // is ignored.
                        if (!filterAlpha) {
                            t = t | 0xff000000;
                        }

                        t =  t + (((0xff & (pixel00 >> 16)) * (256 - bx) * (256 - ax)
                               + bx * (0xff & (pixel10 >> 16)) * (256 - ax)
                               + ax * ((0xff & (pixel01 >> 16)) * (256 - bx))
                                      + ax * (bx * (0xff & (pixel11 >> 16))) >>> 16 << 16));
                        t =  t + (((0xff & (pixel00 >> 8))  * (256 - bx) * (256 - ax)
                               + bx * (0xff & (pixel10 >> 8))  * (256 - ax)
                               + ax * ((0xff & (pixel01 >> 8))  * (256 - bx))
                                      + ax  * (bx * (0xff & (pixel11 >> 8))) >>>16 << 8));
                        t =  t + (((0xff &  pixel00)        * (256 - bx) * (256 - ax)
                               + bx * (0xff &  pixel10)        * (256 - ax)
                               + ax * ((0xff &  pixel01)       * (256 - bx))
                                     + ax * (bx * (0xff & pixel11)) >>> 16)
                                    );
                        dest[y_float1] = t;

                        x2++;
                    }
                    y2++;
                }
            } else {
                y2 = 0;
                while (y2 < h2) {
                    // Nearest neighbour: the source row is y2 * y_step >> 8, clamped to the last
                    // row.
                    a0 = Math.min((y2 * y_step) >>> 8, y_max);
                    x2 = 0;
                    while (x2 < w2) {
                        x_float1 = Math.min((x2 * x_step) >>> 8, x_max);
                        y_float1 = x2 + destinationOffset + offset2 * y2;
                        dest[y_float1] = src[x_float1 + sourceOffset + offset1 * a0] ;
                        if (!filterAlpha) {
                            dest[y_float1] = dest[y_float1] | 0xff000000;
                        }

                        x2++;
                    }
                    y2++;
                }
            }
        }
    }
}
