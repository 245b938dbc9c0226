/*
 * Prepares hand-drawn shapes as bitmaps: it makes rotated copies of a drawing, thickens strokes,
 * crops each copy to its stroke pixels and fits it into an IMAGE_WIDTH by IMAGE_HEIGHT frame. It
 * packs bitmaps at one bit per pixel and unpacks a response image of RESPONSE_IMAGE_WIDTH by
 * RESPONSE_IMAGE_HEIGHT. It also builds random grain bitmaps and combines them with a drawing.
 * Every pixel test compares against the exact STROKE_COLOR value, so any other color counts as
 * background. Sizes, angle, filter flag and color are read once from resources when the single
 * instance is built, so getInstance must receive the Resources before that happens.
 */
package com.quanetec.secureshaperecognition;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.FloatMath;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class BitmapUtils {
    /**
     * Read from resources in the constructor and fixed for the life of the single instance; later
     * getInstance calls with other Resources do not change them.
     */
    private final int IMAGE_WIDTH;
    private final int IMAGE_HEIGHT;
    private final int IMAGE_ROTATION_ANGLE;
    private final boolean FILTER_IMAGE_DURING_RESIZE;
    private final int STROKE_COLOR;
    private final int RESPONSE_IMAGE_WIDTH;
    private final int RESPONSE_IMAGE_HEIGHT;
    /**
     * Set by getInstance and read only by the constructor, so it must be non-null before
     * BitmapUtilsLoader is first touched.
     */
    private static Resources resources;
    static int i = 0;

    /**
     * Runs when BitmapUtilsLoader is initialised, while INSTANCE is still null; the check below
     * only fires if another construction is attempted after INSTANCE has been set.
     */
    private BitmapUtils() {
        this.IMAGE_WIDTH = resources.getInteger(R.integer.image_width);
        this.IMAGE_HEIGHT = resources.getInteger(R.integer.image_height);
        this.IMAGE_ROTATION_ANGLE = resources.getInteger(R.integer.image_rotation_angle);
        this.FILTER_IMAGE_DURING_RESIZE = resources.getBoolean(R.bool.filter_Image_during_resize);
        this.STROKE_COLOR = resources.getColor(R.color.stroke_color);
        this.RESPONSE_IMAGE_WIDTH = resources.getInteger(R.integer.response_image_width);
        this.RESPONSE_IMAGE_HEIGHT = resources.getInteger(R.integer.response_image_height);

        if (BitmapUtilsLoader.INSTANCE != null) {
            throw new IllegalStateException("Already instantiated");
        }
    }

    /**
     * Stores res before touching BitmapUtilsLoader.INSTANCE, so the holder's first initialisation,
     * which calls the constructor, can read it; every call returns the same object.
     */
    public static BitmapUtils getInstance(Resources res) {
        resources = res;
        return BitmapUtilsLoader.INSTANCE;
    }

    /**
     * Returns the original drawing unchanged at index 0, followed by one cropped and scaled copy
     * for each step of IMAGE_ROTATION_ANGLE below 360 degrees. With an angle of 45 that is 45, 90,
     * up to 315, so 8 bitmaps in all. The loop ends only for a positive angle, and an angle of 360
     * or more still yields one rotated copy because the test comes after the body.
     */
    public Bitmap[] getBitmapRotations(Bitmap originalDrawing) throws Exception {
        ArrayList<Bitmap> output = new ArrayList<Bitmap>();

        /*------- Appending 0 degree rotation and default image. ------- */
        output.add(originalDrawing);


        /*------- Appending rest of rotations(@IMAGE_ROTATION_ANGLE each turn) ------- */
        Matrix matrix = new Matrix();
        int rotationAngle = IMAGE_ROTATION_ANGLE;
        do {
            matrix.setRotate(rotationAngle);
            // For angles off the 90 degree grid the result is larger than the original, since it
            // holds the bounds of the whole turned rectangle; cropAndScale removes that margin.
            Bitmap rotatedDrawing = Bitmap.createBitmap(originalDrawing, 0, 0, originalDrawing.getWidth(), originalDrawing.getHeight(), matrix, FILTER_IMAGE_DURING_RESIZE);
            // At angles off the 90 degree grid, resampling can turn stroke pixels into in-between
            // colors that no longer equal STROKE_COLOR. Two rounds of thickening keep the shape
            // findable by the exact-color tests later. At 90, 180 and 270 degrees pixels map one
            // to one and are left alone.
            if (rotationAngle % 90 != 0) rotatedDrawing = strengthenShape(rotatedDrawing, 2);
            output.add(cropAndScale(rotatedDrawing));
            rotationAngle += IMAGE_ROTATION_ANGLE;
        } while (rotationAngle < 360);
        return output.toArray(new Bitmap[output.size()]);
    }

    /* Crop and scale the image by getting a bounding box. */
    public Bitmap cropAndScale(Bitmap drawing) throws Exception {
        // Crops to the inclusive stroke bounds, hence the +1 on width and height; throws when the
        // drawing has no pixel of STROKE_COLOR.
        BoundingBox box = new BoundingBox(drawing, STROKE_COLOR);
        Bitmap bitmap = Bitmap.createBitmap(drawing, box.left, box.top, box.right - box.left + 1, box.bottom - box.top + 1);

        // The longer side is scaled to fill its target dimension. When the shape is narrow,
        // meaning its short side is under three quarters of its long side, the short side is
        // scaled on its own to half its target; otherwise both axes share one factor. With a 64 by
        // 64 target, a 100 by 40 crop has ratio 0.4, so ox is 0.64 and oy is 32/40 = 0.8, giving
        // about 64 by 32. A 100 by 80 crop has ratio 0.8, so both factors are 0.64, giving about
        // 64 by 51.
        float minDimens = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float maxDimens = Math.max(bitmap.getWidth(), bitmap.getHeight());
        float aspectRatio = minDimens / maxDimens;
        float ox, oy;
        if (bitmap.getHeight() < bitmap.getWidth()) {
            ox = (float) IMAGE_WIDTH / bitmap.getWidth();
            if (aspectRatio < 3f / 4f) {
                oy = (IMAGE_HEIGHT / 2.0f) / bitmap.getHeight();
            } else {
                oy = ox;
            }
        } else {
            oy = (float) IMAGE_HEIGHT / bitmap.getHeight();
            if (aspectRatio < 3f / 4f) {
                ox = (IMAGE_WIDTH / 2.0f) / bitmap.getWidth();
            } else {
                ox = oy;
            }
        }

        Matrix matrix = new Matrix();
        matrix.setScale(ox, oy);
        Bitmap scaled_bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, FILTER_IMAGE_DURING_RESIZE);
        Bitmap scaledImage;

        // A result that is not square is drawn centred on a new IMAGE_WIDTH by IMAGE_HEIGHT
        // bitmap, offset along its shorter side; in the 64 by 32 example it is placed 16 pixels
        // down. A square result is returned at whatever size scaling produced.
        if (scaled_bitmap.getWidth() == scaled_bitmap.getHeight()) scaledImage = scaled_bitmap;
        else if (scaled_bitmap.getHeight() > scaled_bitmap.getWidth()) {
            scaledImage = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, scaled_bitmap.getConfig());
            Canvas canvas = new Canvas(scaledImage);
            canvas.drawBitmap(scaled_bitmap, (IMAGE_WIDTH - scaled_bitmap.getWidth()) / 2.0f, 0.0f, null);
        } else {
            scaledImage = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, scaled_bitmap.getConfig());
            Canvas canvas = new Canvas(scaledImage);
            canvas.drawBitmap(scaled_bitmap, 0.0f, (IMAGE_HEIGHT - scaled_bitmap.getHeight()) / 2.0f, null);
        }
        return scaledImage;
    }

    /*---------- Strengthening all of the shape pixels ------------*/
    public Bitmap strengthenShape(Bitmap source, int rounds) {
        // Grows the stroke by one pixel in each of the four axis directions per round, working on
        // a copy of the pixels. A lone stroke pixel becomes a plus of 5 pixels after one round and
        // a diamond of 13 after two; pixels on the image edge only grow inward.
        int[] sourcePixels = new int[source.getWidth() * source.getHeight()];
        source.getPixels(sourcePixels, 0, source.getWidth(), 0, 0, source.getWidth(), source.getHeight());

        int round = 0;
        do {
            // Stroke positions are collected before any are painted, so pixels added in this round
            // do not spread again until the next round.
            List<Coordinate> coordinateList = new ArrayList<Coordinate>();
            for (int i = 0; i < source.getHeight(); i++) {
                for (int j = 0; j < source.getWidth(); j++) {
                    if (sourcePixels[i * source.getWidth() + j] == STROKE_COLOR) {
                        coordinateList.add(new Coordinate(i, j));
                    }
                }
            }
            for (Coordinate coordinate : coordinateList) {
                //Left
                if (coordinate.j != 0) sourcePixels[coordinate.i * source.getWidth() + coordinate.j - 1] = STROKE_COLOR;
                //Right
                if (coordinate.j != source.getWidth() - 1) sourcePixels[coordinate.i * source.getWidth() + coordinate.j + 1] = STROKE_COLOR;
                //Top
                if (coordinate.i != 0) sourcePixels[(coordinate.i - 1) * source.getWidth() + coordinate.j] = STROKE_COLOR;
                //Down
                if (coordinate.i != source.getHeight() - 1) sourcePixels[(coordinate.i + 1) * source.getWidth() + coordinate.j] = STROKE_COLOR;

            }
            // A rounds value of 0 or less still runs one round, since the test follows the body.
            round++;
        } while (round < rounds);


        return Bitmap.createBitmap(sourcePixels, source.getWidth(), source.getHeight(), source.getConfig());
    }

    public class BoundingBox {
        public int top, left, right, bottom;

        /**
         * Scans every pixel for exact matches of strokeColor and keeps the smallest and largest
         * row and column found, all inclusive. For strokes spanning rows 3 to 10 and columns 5 to
         * 20, cropAndScale cuts a 16 by 8 region.
         */
        public BoundingBox(Bitmap drawing, int strokeColor) throws Exception {
            int[] pixels = new int[drawing.getWidth() * drawing.getHeight()];
            drawing.getPixels(pixels, 0, drawing.getWidth(), 0, 0, drawing.getWidth(), drawing.getHeight());
            // Start values lie past the opposite edges, so the first match replaces all four.
            top = drawing.getHeight();
            left = drawing.getWidth();
            right = 0;
            bottom = 0;
            Boolean hasDrawing = false;
            for (int i = 0; i < drawing.getHeight(); i++) {
                for (int j = 0; j < drawing.getWidth(); j++) {
                    if (pixels[i * drawing.getWidth() + j] == strokeColor) {
                        hasDrawing = true;
                        if (top > i) top = i;
                        if (bottom < i) bottom = i;
                        if (left > j) left = j;
                        if (right < j) right = j;
                    }
                }
            }
            // With no stroke pixel, top would stay beyond bottom, so the drawing is rejected with
            // an exception instead.
            if (!hasDrawing)
                throw new Exception("Can't compute the bounding box.");
        }
    }

    /*
    * Serializes array of bitmap objects into a binary array
    * Each pixel only takes 1bit
     */
    public byte[] serializeBitmaps(Bitmap[] bitmaps) {
        // Sizes the buffer from bitmaps[0], so every bitmap must share its dimensions. Bits fill
        // each byte from the least significant end, and a bit is 1 for any non-stroke pixel and 0
        // for a stroke pixel; three 8 by 8 bitmaps take 192 bits, which is 24 bytes.
        int imagePixelCounts = bitmaps[0].getWidth() * bitmaps[0].getHeight();
        int totalPixels = imagePixelCounts * bitmaps.length;
        int totalBytes = (int) FloatMath.ceil(totalPixels / 8f);
        byte[] pixelBytes = new byte[totalBytes];
        int pixelByteCounter = 0;

        for (Bitmap bitmap : bitmaps) {
            byte pixelBitCounter = 0;
            int[] pixels = new int[imagePixelCounts];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            for (int i = 0; i < bitmap.getHeight(); i++) {
                for (int j = 0; j < bitmap.getWidth(); j++) {
                    if (pixels[i * bitmap.getWidth() + j] != STROKE_COLOR) {
                        pixelBytes[pixelByteCounter] |= 1 << pixelBitCounter;
                    }
                    pixelBitCounter++;
                    if (pixelBitCounter == 8) {
                        pixelBitCounter = 0;
                        pixelByteCounter++;
                    }
                }
            }
            // When a bitmap ends part way through a byte, the next one starts on a fresh byte, so
            // each image begins byte-aligned; 8 by 8 images need no padding.
            if (pixelBitCounter != 0) pixelByteCounter++;
        }
        return pixelBytes;
    }

    /**
     * Reverses the bit layout of serializeBitmaps for one image of the fixed response size: bits
     * are read from the least significant end, a 1 becomes white and a 0 becomes STROKE_COLOR.
     * pixelBits needs at least RESPONSE_IMAGE_WIDTH times RESPONSE_IMAGE_HEIGHT divided by 8,
     * rounded up, bytes.
     */
    public Bitmap deserializeBitmap(byte[] pixelBits) {
        int[] pixels = new int[RESPONSE_IMAGE_WIDTH * RESPONSE_IMAGE_HEIGHT];
        //Parsing binary values and converting them to  Color
        int byteCounter = 0;
        byte bitCounter = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixelBits[byteCounter] & (1 << bitCounter)) != 0) {
                pixels[i] = Color.WHITE;
            } else {
                pixels[i] = STROKE_COLOR;
            }
            bitCounter++;
            if (bitCounter == 8) {
                bitCounter = 0;
                byteCounter++;
            }
        }
        return Bitmap.createBitmap(pixels,RESPONSE_IMAGE_WIDTH, RESPONSE_IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
    }

    /**
     * Each pixel is independently white or STROKE_COLOR with equal odds, drawn from SecureRandom.
     */
    public Bitmap generateRandomBitmap(int width, int height) {
        int[] grain = new int[width * height];
        Random random = new SecureRandom();
        for (int i = 0; i < grain.length; i++) {
            grain[i] = (random.nextInt(2) == 1) ? Color.WHITE : STROKE_COLOR;
        }
        return Bitmap.createBitmap(grain, width, height, Bitmap.Config.ARGB_8888);
    }

    /*
        Encrypts bitmap object by combining it with the grain bitmap;
        each original pixel covers a 2x2 block of the grain
     */
    public Bitmap encryptBitmap(Bitmap originalBitmap, Bitmap grainBitmap) {

        int[] originalBitmapPixels = new int[originalBitmap.getWidth() * originalBitmap.getHeight()];
        originalBitmap.getPixels(originalBitmapPixels, 0, originalBitmap.getWidth(), 0, 0, originalBitmap.getWidth(), originalBitmap.getHeight());

        int[] grainBitmapPixels = new int[grainBitmap.getWidth() * grainBitmap.getHeight()];
        grainBitmap.getPixels(grainBitmapPixels, 0, grainBitmap.getWidth(), 0, 0, grainBitmap.getWidth(), grainBitmap.getHeight());

        // Output has the grain's size. The original pixel at row r, column c governs the grain
        // block at rows 2r and 2r+1, columns 2c and 2c+1, so grain dimensions must be even and at
        // most twice the original's. For a 3 by 3 original and 6 by 6 grain, a stroke at row 1,
        // column 2 inverts grain cells (2,4), (2,5), (3,4) and (3,5): non-stroke becomes stroke
        // and stroke becomes white.
        int[] encryptedBitmapPixels = new int[grainBitmap.getWidth() * grainBitmap.getHeight()];
        for (int i = 0; i < grainBitmap.getHeight(); i += 2) {
            for (int j = 0; j < grainBitmap.getWidth(); j += 2) {
                encryptedBitmapPixels[(i * grainBitmap.getWidth()) + j]
                        = originalBitmapPixels[((i / 2) * originalBitmap.getWidth()) + (j / 2)] != STROKE_COLOR //if original bitmap has no stroke on this coordinate
                        ? grainBitmapPixels[(i * grainBitmap.getWidth()) + j] //then keep the grain color
                        : grainBitmapPixels[(i * grainBitmap.getWidth()) + j] != STROKE_COLOR //otherwise invert the grain color
                        ? STROKE_COLOR
                        : Color.WHITE;

                encryptedBitmapPixels[(i * grainBitmap.getWidth()) + j + 1]
                        = originalBitmapPixels[((i / 2) * originalBitmap.getWidth()) + (j / 2)] != STROKE_COLOR //if original bitmap has no stroke on this coordinate
                        ? grainBitmapPixels[(i * grainBitmap.getWidth()) + j + 1] //then keep the grain color
                        : grainBitmapPixels[(i * grainBitmap.getWidth()) + j + 1] != STROKE_COLOR //otherwise invert the grain color
                        ? STROKE_COLOR
                        : Color.WHITE;

                encryptedBitmapPixels[((i + 1) * grainBitmap.getWidth()) + j]
                        = originalBitmapPixels[((i / 2) * originalBitmap.getWidth()) + (j / 2)] != STROKE_COLOR //if original bitmap has no stroke on this coordinate
                        ? grainBitmapPixels[((i + 1) * grainBitmap.getWidth()) + j] //then keep the grain color
                        : grainBitmapPixels[((i + 1) * grainBitmap.getWidth()) + j] != STROKE_COLOR //otherwise invert the grain color
                        ? STROKE_COLOR
                        : Color.WHITE;

                encryptedBitmapPixels[((i + 1) * grainBitmap.getWidth()) + j + 1]
                        = originalBitmapPixels[((i / 2) * originalBitmap.getWidth()) + (j / 2)] != STROKE_COLOR //if original bitmap has no stroke on this coordinate
                        ? grainBitmapPixels[((i + 1) * grainBitmap.getWidth()) + j + 1] //then keep the grain color
                        : grainBitmapPixels[((i + 1) * grainBitmap.getWidth()) + j + 1] != STROKE_COLOR //otherwise invert the grain color
                        ? STROKE_COLOR
                        : Color.WHITE;
            }
        }

        return Bitmap.createBitmap(encryptedBitmapPixels, grainBitmap.getWidth(), grainBitmap.getHeight(), grainBitmap.getConfig());
    }
    /**
     * The JVM initialises this holder, and so builds INSTANCE, only on first access from
     * getInstance, and does so once even across threads.
     */
    private static class BitmapUtilsLoader {
        private static final BitmapUtils INSTANCE = new BitmapUtils();//Initiated only once and in a lazy pattern.
    }

    /**
     * Row i and column j of a pixel, used by strengthenShape to remember stroke positions between
     * its scan and paint passes.
     */
    public class Coordinate {
        public int i, j;

        public Coordinate(int i, int j) {
            this.i = i;
            this.j = j;
        }
    }
}
