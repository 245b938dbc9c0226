/*
 * Checks BitmapUtils' pixel rules on small hand-made bitmaps: cropping to the strokes' bounding
 * box and fitting it into 64x64, growing strokes, the eight rotations, one-bit packing both ways,
 * and hiding a drawing in a grain twice its size.
 */
package com.quanetec.secureshaperecognition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilsTest {
    private static final int S = 0xFF000000; // stroke_color
    private static final int W = 0xFFFFFFFF;

    private final BitmapUtils utils = BitmapUtils.getInstance(RuntimeEnvironment.getApplication().getResources());

    private static Bitmap blank(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(W);
        return bitmap;
    }

    @Test
    public void cropAndScaleFitsTheBoundingBoxAndRefusesAnEmptyDrawing() throws Exception {
        Bitmap wide = blank(100, 100);
        for (int x = 30; x < 70; x++) for (int y = 50; y < 60; y++) wide.setPixel(x, y, S);
        Bitmap scaled = utils.cropAndScale(wide);
        assertEquals(64, scaled.getWidth());
        assertEquals(64, scaled.getHeight());
        // A thin box is scaled to the full width and half the height, centred.
        assertEquals(S, scaled.getPixel(0, 16));
        assertEquals(S, scaled.getPixel(63, 47));
        // Outside the fitted box the result is transparent (0), not W. Rows 16 to 47 hold the box,
        // and rows 10 and 52 lie outside it.
        assertEquals(0, scaled.getPixel(32, 10));
        assertEquals(0, scaled.getPixel(32, 52));

        try {
            utils.cropAndScale(blank(10, 10));
            fail();
        } catch (Exception e) {
            assertEquals("Can't compute the bounding box.", e.getMessage());
        }
    }

    @Test
    public void strengthenShapeGrowsStrokesOnePixelEachRound() {
        Bitmap dot = blank(9, 9);
        dot.setPixel(4, 4, S);
        Bitmap strong = utils.strengthenShape(dot, 2);
        // Strokes grow only to the four side neighbours, so after 2 rounds the dot covers pixels
        // whose x plus y distance from (4,4) is at most 2: (6,4) and (5,5) are at 2, while (6,5)
        // and (7,4) are at 3.
        assertEquals(S, strong.getPixel(6, 4));
        assertEquals(S, strong.getPixel(5, 5));
        assertEquals(W, strong.getPixel(6, 5));
        assertEquals(W, strong.getPixel(7, 4));
        assertEquals(W, dot.getPixel(5, 4));
    }

    @Test
    public void rotationsTurnTheDrawingByTheRotationAngle() throws Exception {
        Bitmap l = blank(64, 64);
        for (int i = 0; i < 64; i++) {
            l.setPixel(0, i, S);
            l.setPixel(i, 63, S);
        }
        Bitmap[] rotations = utils.getBitmapRotations(l);
        assertEquals(8, rotations.length);
        // 90 degrees clockwise: the L's bottom bar stands on the left, its left bar lies on top.
        Bitmap quarter = rotations[2];
        assertEquals(64, quarter.getWidth());
        // A clockwise quarter turn sends (x, y) to (63 - y, x), so the left bar becomes the top
        // row and the empty corner (63,63) comes from the original's empty (63,0).
        assertEquals(S, quarter.getPixel(63, 0));
        assertEquals(S, quarter.getPixel(0, 63));
        assertEquals(W, quarter.getPixel(63, 63));
    }

    @Test
    public void serializationTakesOneBitAPixelLowBitFirst() {
        Bitmap first = blank(4, 4);
        first.setPixel(0, 0, S);
        first.setPixel(1, 2, S);
        Bitmap second = blank(4, 4);
        second.setPixel(3, 3, S);
        // Pixel i = y * width + x is bit i % 8 of byte i / 8, and that bit is clear for a stroke.
        // (0,0) clears bit 0 of byte 0, giving 0xFE. (1,2) is pixel 9, bit 1 of byte 1, giving
        // 0xFD. The second image's (3,3) is pixel 15, bit 7 of its second byte, giving 0x7F.
        assertArrayEquals(new byte[]{(byte) 0xFE, (byte) 0xFD, (byte) 0xFF, (byte) 0x7F},
                utils.serializeBitmaps(new Bitmap[]{first, second}));

        byte[] response = new byte[64 * 64 / 8];
        Arrays.fill(response, (byte) 0xFF);
        // 0xFB clears bit 2 of byte 1, which is pixel 10 of a 64-wide image, so only (10,0) comes
        // back as a stroke.
        response[1] = (byte) 0xFB;
        Bitmap image = utils.deserializeBitmap(response);
        assertEquals(64, image.getWidth());
        assertEquals(S, image.getPixel(10, 0));
        assertEquals(W, image.getPixel(9, 0));
        assertEquals(W, image.getPixel(10, 1));
    }

    @Test
    public void encryptionInvertsTheGrainBlockUnderEachStroke() {
        Bitmap drawing = blank(2, 1);
        drawing.setPixel(0, 0, S);
        Bitmap grain = utils.generateRandomBitmap(4, 2);
        Bitmap encrypted = utils.encryptBitmap(drawing, grain);
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 4; x++) {
                boolean same = encrypted.getPixel(x, y) == grain.getPixel(x, y);
                // The stroke at (0,0) owns the grain block x 0 to 1, y 0 to 1, which must differ.
                // The background pixel's block, x 2 to 3, stays equal to the grain.
                assertEquals(x >= 2, same);
            }
        }
    }
}
