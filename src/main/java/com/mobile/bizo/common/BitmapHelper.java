package com.mobile.bizo.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A bunch of useful helper methods for loading bitmaps from streams into preallocated,
 * mutable bitmaps. Requires API version 19, where the bitmap data can be easily reused
 * thanks to {@link Bitmap#reconfigure} method.
 */
public class BitmapHelper {

    /**
     * A simple interface for things that can downsample bitmap dimensions.
     */
    public interface Downsampler {

        /**
         * Compute the downsample ratio for a bitmap with the given dimensions.
         *
         * @param width The bitmap dimension whose target dimension should be used as a target
         *              for downsampling.
         * @param height The other bitmap dimension.
         *
         * @return An integer downsample ratio.
         */
        public int getSampleSize(int width, int height);
    }

    public static class ConstantDownsampler implements Downsampler {
        public final int sampleSize;

        public ConstantDownsampler(int sampleSize) {
            this.sampleSize = sampleSize;
        }

        @Override
        public int getSampleSize(int width, int height) {
            return sampleSize;
        }
    }

    /**
     * Downsample bitmap to max resolution of given number of pixels.
     */
    public static class MaxSizeDownsampler implements Downsampler {
        private long maxPixels;

        /**
         * Creates a custom downsampler for max pixels target
         * @param maxPixels
         */
        public MaxSizeDownsampler(long maxPixels) {
            this.maxPixels = maxPixels;
        }

        @Override
        public int getSampleSize(int width, int height) {
            return getMaxSizeSampleSize(width, height, maxPixels);
        }

        public static int getMaxSizeSampleSize(int inWidth, int inHeight, long maxPixels) {
            // Smallest power of two whose square scales the pixel count down to at most maxPixels.
            // For 4000x3000 and 3,000,000 pixels: sqrt(4)=2, log2=1, so the result is 2. The
            // result is at least 1 when the image is already small.
            return Math.max(1, (int) Math.pow(2, Math.ceil(Util.log2(Math.sqrt(inWidth * 1L * inHeight / (double) maxPixels)))));
        }
    }

    /**
     * Downsample bitmap to not-smaller resolution than given number of pixels.
     */
    public static class MinSizeDownsampler implements Downsampler {
        private long minPixels;

        /**
         * Creates a custom downsampler for min pixels target
         * @param minPixels
         */
        public MinSizeDownsampler(long minPixels) {
            this.minPixels = minPixels;
        }

        @Override
        public int getSampleSize(int width, int height) {
            return getMinSizeSampleSize(width, height, minPixels);
        }

        public static int getMinSizeSampleSize(int inWidth, int inHeight, long minPixels) {
            // Largest power of two that keeps the sampled image at or above minPixels. For
            // 4000x3000 and 1,000,000 pixels: sqrt(12)≈3.46, floor(log2)=1, so the result is 2.
            return Math.max(1, (int) Math.pow(2, Math.floor(Util.log2(Math.sqrt(inWidth * 1L * inHeight / (double) minPixels)))));
        }
    }

    /**
     * Utility interface to simplify obtaining of bitmap input streams
     */
    public interface BitmapStreamObtainer {

        /**
         * Gets input stream for bitmap decoding
         */
        public InputStream openBitmapInputStream() throws NotAvailableException, IOException;
    }

    /**
     * calculates the power-of-two sample size needed to not exceed a bitmap's maximum size in pixels
     *
     * @param width
     * @param height
     * @param maxPixels
     * @return the degree of sampling for a given sample size
     */
    public static int getMaxSizeSampleSize(int width, int height, long maxPixels) {
        return MaxSizeDownsampler.getMaxSizeSampleSize(width, height, maxPixels);
    }

    /**
     * calculates the power-of-two sample size when decoding a bitmap to not decode a resolution lower
     * than the one given based on number of pixels
     *
     * @param width
     * @param height
     * @param minPixels
     * @return the degree of sampling for a given sample size
     */
    public static int getMinSizeSampleSize(int width, int height, long minPixels) {
        return MinSizeDownsampler.getMinSizeSampleSize(width, height, minPixels);
    }

    /**
     * Try to load bitmap into memory.
     * It may reduce bitmap size or throw if not enough memory.
     * Use to prevent OutOfMemory errors in decoding and drawing small or quite small bitmaps.
     *
     * @param context
     * @param uri
     * @param dest
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws IOException bitmap decoding error
     */
    public static void loadBitmap(final Context context, final Uri uri, Bitmap dest, Bitmap tileBuffer) throws IOException, IllegalArgumentException, RuntimeException {
        loadBitmap(new BitmapStreamObtainer() {
            @Override
            public InputStream openBitmapInputStream() throws FileNotFoundException {
                return context.getContentResolver().openInputStream(uri);
            }
        }, dest, tileBuffer);
    }

    /**
     * Try to load bitmap into memory.
     * It may reduce bitmap size or throw if not enough memory.
     * Use to prevent OutOfMemory errors in decoding and drawing small or quite small bitmaps.
     *
     * @param streamObtainer
     * @param dest
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws IOException bitmap decoding error
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void loadBitmap(BitmapStreamObtainer streamObtainer, Bitmap dest, Bitmap tileBuffer) throws IOException, IllegalArgumentException, RuntimeException {
        // Bitmap.reconfigure and getAllocationByteCount need API 19.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new RuntimeException("Android 4.4+ required");
        }

        checkBitmapMutable(dest);
        checkBitmapMutable(tileBuffer);

        // Pixel capacity assuming 4 bytes per pixel, which matches the ARGB_8888 config applied by
        // reconfigure below.
        int maxDestSize = dest.getAllocationByteCount() / 4;
        int maxTileSize = tileBuffer.getAllocationByteCount() / 4;

        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inSampleSize = 1;
        ops.inJustDecodeBounds = true;
        // First pass reads only the dimensions. A new stream is opened for each pass because the
        // previous one has been consumed.
        decodeStreamAndClose(streamObtainer.openBitmapInputStream(), ops);

        // Decoders set outWidth/outHeight to -1 when the header cannot be read.
        if (ops.outHeight < 0 || ops.outWidth < 0) {
            throw new IOException("Could not decode bitmap bounds");
        }

        ops.inJustDecodeBounds = false;
        ops.inMutable = true;

        Point inSize = new Point(ops.outWidth, ops.outHeight);
        // The budget is in pixels: allocation bytes divided by 4 for ARGB_8888. Region decoding is
        // tried only when the full image has more pixels than dest can hold.
        if (inSize.x * inSize.y > maxDestSize) { // Bitmap does not fit into destBitmap
            // Floor of the power of two, so the sampled image is never smaller than the dest
            // budget; dest then scales it down while drawing.
            ops.inSampleSize = getMinSizeSampleSize(inSize.x, inSize.y, maxDestSize);

            int sampledWidth = inSize.x / ops.inSampleSize;
            int sampledHeight = inSize.y / ops.inSampleSize;

            // Tiles per axis, so tiles squared is the tile count; each sampled tile must fit the
            // tile buffer's pixel budget.
            int tiles = getMaxSizeSampleSize(sampledWidth, sampledHeight, maxTileSize);
            // Ceiling division, so the last row and column of tiles reach the image edge; those
            // tiles are clipped below by Math.min.
            Point tileSize = new Point((inSize.x + tiles - 1) / tiles, (inSize.y + tiles - 1) / tiles);

            ops.inBitmap = tileBuffer;

            // Scale factor that makes dest fill its pixel budget. For a 4000x3000 source and
            // 3,000,000 pixels, ratio is 0.5 and dest becomes 2000x1500.
            double ratio = Math.sqrt((1f * maxDestSize) / (inSize.x * inSize.y));
            dest.reconfigure((int)(inSize.x * ratio), (int)(inSize.y * ratio), Bitmap.Config.ARGB_8888);
            Point destTileSize = new Point((dest.getWidth() + tiles - 1) / tiles, (dest.getHeight() + tiles - 1) / tiles);

            Canvas c = new Canvas(dest);
            // Clears old pixels, including alpha, so tiles are drawn onto a transparent surface.
            c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);

            InputStream regionStream = null;
            BitmapRegionDecoder decoder = null;
            try {
                regionStream = streamObtainer.openBitmapInputStream();
                decoder = BitmapRegionDecoder.newInstance(regionStream, true);
                for (int x = 0 ; x < tiles ; x++) {
                    for (int y = 0 ; y < tiles ; y++) {
                        Rect sourceRect = new Rect(tileSize.x * x, tileSize.y * y,
                                Math.min(inSize.x, tileSize.x * (x + 1)), Math.min(inSize.y, tileSize.y * (y + 1)));

                        // The tile buffer is resized to the sampled size of this region so
                        // decodeRegion can reuse it through inBitmap.
                        tileBuffer.reconfigure(sourceRect.width() / ops.inSampleSize, sourceRect.height() / ops.inSampleSize, tileBuffer.getConfig());

                        Bitmap subset = decoder.decodeRegion(sourceRect, ops);
                        if (subset == null) {
                            throw new IOException("Could not decode region");
                        }

                        // A different bitmap means the decoder allocated new memory instead of
                        // reusing tileBuffer; that counts as a failure so the plain decode path
                        // runs.
                        if (subset != tileBuffer) {
                            throw new IOException("Region in-place decoding failed");
                        }

                        Rect destTileRect = new Rect(destTileSize.x * x, destTileSize.y * y,
                                Math.min(dest.getWidth(), destTileSize.x * (x + 1)), Math.min(dest.getHeight(), destTileSize.y * (y + 1)));

                        // Paint subset to destination bitmap
                        c.drawBitmap(subset, null, destTileRect, null);
                    }
                }

                return;
            } catch (Exception e) {
                android.util.Log.e("BitmapHelper", "Failed to decode by regions, decoding normally");
            } finally {
                // Detaches dest from the canvas on every exit, including the successful return.
                c.setBitmap(null);
                if (decoder != null) {
                    decoder.recycle();
                }
                closeQuietly(regionStream);
            }
        }

        int destSampleSize = getMaxSizeSampleSize(inSize.x, inSize.y, maxDestSize);
        int tileSampleSize = getMaxSizeSampleSize(inSize.x, inSize.y, maxTileSize);

        // Decoding goes through the tile buffer only when its budget needs a smaller sample size
        // than dest's. The result is then scaled into dest. Otherwise the image is decoded
        // straight into dest.
        boolean scale = tileSampleSize < destSampleSize;

        // do decoding
        IOException exception = null;
        if (scale) {
            // decode entire bitmap into tile buffer
            // then scale it into dest
            ops.inSampleSize = tileSampleSize;
            ops.inBitmap = tileBuffer;
        } else {
            // decode entire bitmap into dest buffer
            ops.inSampleSize = destSampleSize;
            ops.inBitmap = dest;
        }

        try {
            Bitmap decoded = decodeStreamAndClose(streamObtainer.openBitmapInputStream(), ops);
            if (decoded == null) {
                exception = new IOException("decodeStream returned null with inBitmap set");
            }

            if (scale && decoded != null) {
                // Capped at 1.0 so a source smaller than dest's budget is never enlarged.
                double ratio = Math.min(Math.sqrt(maxDestSize * 1f / (inSize.x * inSize.y)), 1.0);
                dest.reconfigure((int) (inSize.x * ratio), (int) (inSize.y * ratio), Bitmap.Config.ARGB_8888);

                Canvas c = new Canvas(dest);
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC);
                c.drawBitmap(decoded, null, new Rect(0, 0, dest.getWidth(), dest.getHeight()), null);
                c.setBitmap(null);
            }
        } catch (IllegalArgumentException e) {
            android.util.Log.e("test", "Could not decode to allocated bitmap", e);
            exception = new IOException(e);
        }

        // The error is raised only after the decode attempt, so both failure kinds reach the
        // caller as IOException.
        if (exception != null) {
            throw exception;
        }
    }

    /**
     * Try to load bitmap into memory. It may reduce bitmap size or throw if not enough memory.
     * Use to prevent OutOfMemory errors in decoding and drawing small or quite small bitmaps.
     *
     * @param streamObtainer
     * @param dest
     * @throws IllegalArgumentException
     * @throws RuntimeException
     * @throws IOException bitmap decoding error
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void loadBitmap(BitmapStreamObtainer streamObtainer, Bitmap dest) throws IOException, IllegalArgumentException, RuntimeException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            throw new RuntimeException("Android 4.4+ required");
        }

        checkBitmapMutable(dest);

        int maxSize = dest.getAllocationByteCount() / 4;

        BitmapFactory.Options ops = new BitmapFactory.Options();
        ops.inSampleSize = 1;
        ops.inJustDecodeBounds = true;
        decodeStreamAndClose(streamObtainer.openBitmapInputStream(), ops);

        if (ops.outHeight < 0 || ops.outWidth < 0) {
            throw new IOException("Could not decode bitmap bounds");
        }

        ops.inJustDecodeBounds = false;
        ops.inMutable = true;

        Point inSize = new Point(ops.outWidth, ops.outHeight);
        // Power-of-two sampling leaves the decoded size within dest's pixel budget, so reconfigure
        // reuses the existing allocation.
        ops.inSampleSize = getMaxSizeSampleSize(inSize.x, inSize.y, maxSize);

        // Integer division, matching how the decoder rounds sampled sizes, so the decoded image
        // fits dest.
        dest.reconfigure(inSize.x / ops.inSampleSize, inSize.y / ops.inSampleSize, Bitmap.Config.ARGB_8888);

        ops.inBitmap = dest;

        IOException exception = null;
        try {
            Bitmap result = decodeStreamAndClose(streamObtainer.openBitmapInputStream(), ops);
            if (result == null) {
                exception = new IOException("decodeStream returned null with inBitmap set");
            }
        } catch (IllegalArgumentException e) {
            android.util.Log.e("test", "Could not decode to allocated bitmap", e);
            exception = new IOException(e);
        }

        if (exception != null) {
            throw exception;
        }
    }

    // Helper method that returns pixel size in bytes for given bitmap config
    protected static int getBitmapPixelSize(Bitmap bitmap) {
        if (bitmap.getConfig() == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (bitmap.getConfig() == Bitmap.Config.ARGB_4444 || bitmap.getConfig() == Bitmap.Config.RGB_565) {
            return 2;
        } else if (bitmap.getConfig() == Bitmap.Config.ALPHA_8) {
            return 1;
        }

        // -1 marks configs with no known size here; callers must handle it.
        return -1;
    }

    // Checks that given bitmap is mutable so it can be loaded into
    protected static void checkBitmapMutable(Bitmap bitmap) {
        if (!bitmap.isMutable()) {
            throw new IllegalArgumentException("bitmap should be mutable");
        }
    }

    // Decodes the given stream and closes it afterwards
    private static Bitmap decodeStreamAndClose(InputStream in, BitmapFactory.Options ops) {
        try {
            return BitmapFactory.decodeStream(in, null, ops);
        } finally {
            closeQuietly(in);
        }
    }

    // Closes given stream, ignoring close errors
    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
