/*
 * Builds image adapters for the generic layer by having native methods fill byte buffers that are
 * then wrapped as AndroidImage objects. Encoded data is first decoded by BitmapFactory, its pixels
 * are copied into an int array, and that array goes to the same native routine used for raw RGB
 * input.
 */
package com.opera.mini.android;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.opera.bream.vm.VMCallback;
import com.opera.mini.generic.ImageAdapter;

public class AndroidImageCreator extends MultiTouchAdapter implements VMCallback {
    /**
     * Shared options for every nativeDecodeImage call; the static block turns dithering off before
     * any decode uses them.
     */
    private static final Options OPTIONS = new Options();

    static {
        OPTIONS.inDither = false;
    }

    public AndroidImageCreator() {
        super(0);
    }

    private static native byte[] createMutableImage(int width, int height, boolean alpha);

    public static native byte[] createNinePatchImageFromRegion(ImageAdapter image, int x, int y, int width, int height, int targetWidth, int targetHeight, int left, int top, int right, int bottom, int mode, boolean hasAlpha, boolean scale);

    private static native byte[] createImmutableImage(int[] rgb, int width, int height, boolean processAlpha, boolean nativeOption);

    /**
     * Returns null when the native call yields no buffer, otherwise wraps it with the AndroidImage
     * flag false.
     */
    public final ImageAdapter createMutable(final int width, final int height, final boolean alpha) {
        final byte[] image = createMutableImage(width, height, alpha);
        if (image == null) {
            return null;
        }
        return new AndroidImage(image, false);
    }

    @Override
    public final ImageAdapter createImage(final int width, final int height) {
        return this.createMutable(width, height, false);
    }

    @Override
    public final ImageAdapter createRGBImage(final int[] rgb,
            final int width, final int height, final boolean processAlpha, final boolean nativeOption) {
        final byte[] image = createImmutableImage(rgb, width, height, processAlpha, nativeOption);
        if (image == null) {
            return null;
        }
        return new AndroidImage(image, processAlpha);
    }

    @Override
    public final ImageAdapter nativeDecodeImage(final byte[] data,
            final int offset, final int length, final boolean nativeOption) {
        // Skip decoding on older platforms when the used heap already exceeds the limit
        if (AndroidUtils.SDK_VERSION < 11
                && Runtime.getRuntime().totalMemory()
                        - Runtime.getRuntime().freeMemory() > AndroidUtils.MEMORY_LIMIT) {
            // Skipping returns null, the same result as a failed decode below.
            return null;
        }
        // BitmapFactory returns null for data it cannot decode, handled next.
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length, AndroidImageCreator.OPTIONS);
        if (bitmap == null) {
            return null;
        }
        // One int per pixel with a row stride equal to the width, so a 10x20 bitmap needs 200
        // entries.
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // processAlpha is passed as true here, while the wrapper's flag comes from
        // bitmap.hasAlpha().
        final byte[] image = createImmutableImage(pixels, bitmap.getWidth(), bitmap.getHeight(), true, nativeOption);
        AndroidImage androidImage;
        if (image == null) {
            androidImage = null;
        } else {
            androidImage = new AndroidImage(image, bitmap.hasAlpha());
        }
        // getPixels has already copied the pixels, so the bitmap is recycled whether or not the
        // native call produced an image.
        bitmap.recycle();
        return androidImage;
    }

    public native void nativeECI(final byte[] packed, final int[] rgb, final int count);

    @Override
    public final void nativeDecodeECI(final byte[] packed,
            final int[] rgb, final int count) {
        this.nativeECI(packed, rgb, count);
    }
}
