/*
 * Draws one receipt line with Android's canvas into a white bitmap that is BAND_HEIGHT dots tall
 * and columns dots wide. It then packs the pixels one bit each, row by row, with the most
 * significant bit leftmost, which is the layout ReceiptEscPosEncoder.image reads back.
 */
package cz.welvavik.pos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

final class ReceiptBitmapText implements ReceiptEscPosEncoder.TextBitmap {
    @Override
    public byte[] render(String text, int columns, boolean strong, boolean centered) {
        Bitmap bitmap = Bitmap.createBitmap(columns, ReceiptEscPosEncoder.BAND_HEIGHT,
                Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create(Typeface.MONOSPACE, strong ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(19f);
        float textWidth = paint.measureText(text);
        // Text wider than the area inside the 2-dot side margins is squeezed horizontally rather
        // than clipped.
        if (textWidth > columns - 4) {
            paint.setTextScaleX((columns - 4) / textWidth);
        }
        paint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        // ascent is negative, so this places the glyph box centred vertically in the 24-dot band.
        float baseline = (ReceiptEscPosEncoder.BAND_HEIGHT - metrics.ascent - metrics.descent) / 2f;
        new Canvas(bitmap).drawText(text, centered ? columns / 2f : 2f, baseline, paint);

        int[] pixels = new int[columns * ReceiptEscPosEncoder.BAND_HEIGHT];
        bitmap.getPixels(pixels, 0, columns, 0, 0, columns, ReceiptEscPosEncoder.BAND_HEIGHT);
        bitmap.recycle();
        byte[] raster = new byte[pixels.length / 8];
        for (int i = 0; i < pixels.length; i++) {
            // Anti-aliased edge pixels count as black only when fairly dark. Pixel i = 10, for
            // example, sets mask 0x80 >> 2 = 0x20 in byte 1.
            if (Color.red(pixels[i]) < 160) {
                raster[i / 8] |= (byte) (0x80 >> (i % 8));
            }
        }
        return raster;
    }
}
