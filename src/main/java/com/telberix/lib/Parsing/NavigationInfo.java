/*
 * Holds the navigation fields read from a notification (text strings plus a direction image as a
 * Bitmap or an Icon) and turns them into byte payloads. Text goes out through getDirectionStrings,
 * which getDirectionBytes packs as length-prefixed, zero-terminated strings. The image goes
 * through getBitmapToSerialize, which grayscales and tints it before raw ARGB, JPEG, PNG or
 * run-length encoding. setProgress derives a percentage by parsing two duration strings into
 * minutes. Empty strings and null images mark missing values, and the has* checks test which
 * combinations are present.
 */
package com.telberix.lib.Parsing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.icu.text.MeasureFormat;
import android.icu.util.Measure;
import android.icu.util.MeasureUnit;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NavigationInfo {
    public boolean isPublicTransport;
    public String units;
    public String eta;
    public String length;
    public String duration;
    public String distance;
    public String error;
    public String signs;
    public Bitmap bitmap;
    /**
     * -1 means no progress has been computed; setProgress stores a value from 0 to 99.
     */
    public int progress;
    public Icon icon;

    public NavigationInfo() {
        isPublicTransport = false;
        units = "";
        eta = "";
        length = "";
        duration = "";
        distance = "";
        error = "";
        signs = "";
        bitmap = null;
        progress = -1;
        icon = null;
    }

    /**
     * True only when every string is empty and both image fields are null; isPublicTransport and
     * progress are not checked.
     */
    boolean isEmpty() {
        return units.isEmpty() && eta.isEmpty() && length.isEmpty() && duration.isEmpty() &&
                distance.isEmpty() && error.isEmpty() && signs.isEmpty() && bitmap == null &&
                icon == null;
    }

    /**
     * Needs an image plus at least one of distance, duration, eta or length; signs and units are
     * not required here.
     */
    public boolean hasDirections() {
        return (bitmap != null || icon != null) && (!distance.isEmpty() || !duration.isEmpty() ||
                !eta.isEmpty() || !length.isEmpty());
    }

    public boolean hasAllRequiredFieldsCar() {
        return (bitmap != null || icon != null) && !eta.isEmpty() && !length.isEmpty() &&
                !duration.isEmpty() && !signs.isEmpty();
    }

    /**
     * Unlike the car check, length and duration are not required, but distance is.
     */
    public boolean hasAllRequiredFieldsPT() {
        return (bitmap != null || icon != null) && !eta.isEmpty() && !signs.isEmpty() &&
                !distance.isEmpty();
    }

    public byte[] getDirectionBytes(Context context, boolean ignoreBoldTag) {

        List<String> directionStrings = getDirectionStrings(context, ignoreBoldTag);

        // Each entry takes its encoded bytes, a 4-byte length prefix and one terminating zero
        // byte; both loops call the same getBytes, so the size matches what is written.
        int totalBytes = 0;
        for (String direction : directionStrings) {
            totalBytes += direction.getBytes().length + 4 + 1;
        }
        ByteBuffer buffer = ByteBuffer.allocate(totalBytes);

        for (String direction : directionStrings) {
            byte[] strBytes = direction.getBytes();
            // ByteBuffer writes big-endian, so reversing makes the prefix little-endian; the
            // length counts the terminator, e.g. "12 min" gives 7, written as 07 00 00 00.
            buffer.putInt(Integer.reverseBytes(strBytes.length + 1));
            buffer.put(strBytes);
            buffer.put((byte) 0);
        }

        return buffer.array();
    }

    public List<String> getDirectionStrings(Context context, boolean ignoreBoldTag) {
        String newSigns = signs;
        if (ignoreBoldTag) {
            newSigns = newSigns.replace("<b>", "").replace("</b>", "");
        }
        // The order is fixed (units, eta, length, duration, distance, signs, then the current
        // time), so positions in the byte payload identify the fields.
        return Arrays.asList(units, eta, length, duration, distance, newSigns, getCurrentTimeString());
    }

    public static String getCurrentTimeString() {
        String timeString = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());

        // Keeps only the first whitespace-separated token, so "3:45 PM" becomes "3:45".
        String[] timeStringS = timeString.trim().split("\\s+");
        if (timeStringS != null && timeStringS.length > 0 && timeStringS[0] != null && !timeStringS[0].isEmpty()) {
            timeString = timeStringS[0];
        }
        return timeString;
    }

    public boolean setProgress(Context context, String startDuration) {
        int total_time = getMinutesFromDuration(startDuration);
        int current_time = getMinutesFromDuration(duration);

        // A zero from either parse means the duration was not understood, so no progress is set; a
        // remaining time above the start is rejected too.
        if (total_time != 0 && current_time != 0 && total_time >= current_time) {
            // The float cast keeps the division from truncating to 0; e.g. start 80 minutes,
            // remaining 20: (80 - 20) / 80 * 100 = 75.
            progress = (int) ((total_time - (float) current_time) / total_time * 100);

            System.out.println("Progressho: " + progress);
            return true;
        }
        return false;
    }

    /**
     * Unit names come from formatting "1 <unit>" in the default locale and removing "1 " (the
     * narrow day form may have no space, as in "1d"), and tokens are matched by prefix. For
     * example, "1 hr 20 min" gives 60 + 20 = 80. Returns 0 when nothing matches.
     */
    int getMinutesFromDuration(String durationString) {
        Locale locale = Locale.getDefault();
        MeasureFormat measureFormat =
                MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT);
        MeasureFormat measureFormatInWords =
                MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.NARROW);

        String hoursString = measureFormat.format(new Measure(1, MeasureUnit.HOUR)).replace("1 ", "");
        String minutesString = measureFormat.format(new Measure(1, MeasureUnit.MINUTE)).replace("1 ", "");
        String daysString = measureFormatInWords.format(new Measure(1, MeasureUnit.DAY)).replaceFirst("1 ?", "");

        int number;
        String currentUnit;
        int current_time = 0;

        // Splits on both plain spaces and no-break spaces, since formatted durations may use
        // either between number and unit.
        String[] split = durationString.split(" |\u00a0");
        int i = 0;
        // Stops one short of the end because each step reads a number and the token after it.
        while (i < split.length - 1) {
            try {
                number = Integer.parseInt(split[i]);
                currentUnit = split[i + 1];

                if (currentUnit.startsWith(minutesString)) {
                    // Minutes are the smallest unit, so parsing ends here
                    current_time += number;
                    break;
                } else if (currentUnit.startsWith(hoursString)) {
                    current_time += number * 60;
                    i += 2;
                } else if (currentUnit.startsWith(daysString)) {
                    current_time += number * 24 * 60;
                    i += 2;
                } else {
                    // Unknown unit: advance by one so the next token is tried as a number.
                    i++;
                }
            } catch (Exception e) {
                // Token is not an integer; skip it.
                i++;
            }
        }
        System.out.println("Total minutes: " + current_time);
        return current_time;
    }

    /**
     * LightingColorFilter multiplies each RGB channel by the matching channel of color and leaves
     * alpha alone, so on a grayscale input white becomes color and black stays near black.
     */
    private Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        LightingColorFilter filter = new LightingColorFilter(color, 1);
        paint.setColorFilter(filter);
        Canvas canvas = new Canvas(resultBitmap);
        canvas.drawBitmap(sourceBitmap, 0, 0, paint);
        return resultBitmap;
    }

    public static Bitmap toGrayScale(Bitmap bmpOriginal) {
        int width, height;
        height = bmpOriginal.getHeight();
        width = bmpOriginal.getWidth();

        Bitmap bmpGrayScale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayScale);
        Paint paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        // Saturation 0 removes hue and keeps brightness, so the later tint works on luminance
        // only.
        cm.setSaturation(0);
        ColorMatrixColorFilter f = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(f);
        c.drawBitmap(bmpOriginal, 0, 0, paint);

        return bmpGrayScale;
    }

    public Bitmap getBitmapToSerialize(Context context, int color) {
        Bitmap bitmapToSerialize = bitmap;
        // The icon is used only when no bitmap is set; a drawable that is not a BitmapDrawable, or
        // a null one, leaves no image to send.
        if (bitmapToSerialize == null && icon != null) {
            Drawable drawable = icon.loadDrawable(context);
            if (drawable instanceof BitmapDrawable) {
                bitmapToSerialize = ((BitmapDrawable) drawable).getBitmap();
            } else {
                bitmapToSerialize = null;
            }
        }
        if (bitmapToSerialize != null)
            bitmapToSerialize = toGrayScale(bitmapToSerialize);
        if (bitmapToSerialize != null)
            bitmapToSerialize = changeBitmapColor(bitmapToSerialize, color);
        return bitmapToSerialize;
    }

    /**
     * Layout is little-endian width, height, then one ARGB int per pixel in row-major order.
     */
    public byte[] getBitmapBytes(Context context, int color) {
        Bitmap bitmapToSerialize = getBitmapToSerialize(context, color);

        int[] arrColors = null;
        int width = 0;
        int height = 0;
        if (bitmapToSerialize != null) {
            arrColors = toARGB888(bitmapToSerialize);
            width = bitmapToSerialize.getWidth();
            height = bitmapToSerialize.getHeight();
        }

        // With no image the result is just the 8-byte header of zeros; a 48x48 image gives 8 +
        // 2304 * 4 = 9224 bytes.
        int length = arrColors == null ? 0 : arrColors.length * 4;
        int size = length + 8;

        ByteBuffer buffer = ByteBuffer.allocate(size);
        buffer.putInt(Integer.reverseBytes(width));
        buffer.putInt(Integer.reverseBytes(height));
        if (arrColors != null) {
            for (int pixel : arrColors) {
                buffer.putInt(Integer.reverseBytes(pixel));
            }
        }

        return buffer.array();
    }

    public byte[] getJpegBytes(Context context, int color) {
        Bitmap bitmapToSerialize = getBitmapToSerialize(context, color);
        if (bitmapToSerialize != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG drops the alpha channel, so transparent areas lose their transparency.
            bitmapToSerialize.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            return stream.toByteArray();
        }
        // An empty array, not null, signals that there is no image.
        return new byte[0];
    }

    public byte[] getHuaweiBytes(Context context, int color) {
        Bitmap bitmapToSerialize = getBitmapToSerialize(context, color);
        if (bitmapToSerialize != null) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG keeps alpha, unlike the JPEG variant.
            bitmapToSerialize.compress(Bitmap.CompressFormat.PNG, 100, stream);
            return stream.toByteArray();
        }
        return new byte[0];
    }

    /**
     * Returns width, height, then pairs of (color, run length) as Integer values, not single
     * bytes; an empty list means no image.
     */
    public List<Integer> getRleBytes(Context context, int color, int width, int height) {
        List<Integer> bytes = new ArrayList<>();

        Bitmap bitmapToSerialize = getBitmapToSerialize(context, color);
        if (bitmapToSerialize == null) {
            return bytes;
        }

        // Scales only when both target dimensions are positive; otherwise the native size is
        // encoded.
        if (width > 0 && height > 0)
            bitmapToSerialize = Bitmap.createScaledBitmap( bitmapToSerialize, width, height, true );


        int[] argb888 = toARGB888(bitmapToSerialize);
        bytes.add(bitmapToSerialize.getWidth());
        bytes.add(bitmapToSerialize.getHeight());
        // Starting at 0 is harmless: a leading run of color 0 is counted and emitted like any
        // other run.
        int previousColor = 0;

        int i = 0;
        int byteSize = 0;
        for (int color888 : argb888) {
            // A run also ends at each row boundary, so no run spans two rows; width 3 with pixels
            // A A B / B B B gives 3, 2, A, 2, B, 1, B, 3.
            if (previousColor != color888 || i == bitmapToSerialize.getWidth()) {
                if (byteSize > 0) {
                    bytes.add(previousColor);
                    bytes.add(byteSize);
                    if (i == bitmapToSerialize.getWidth()) {
                        i = 0;
                        byteSize = 0;
                    }
                    byteSize = 0;
                } else if (i == bitmapToSerialize.getWidth()) {
                    i = 0;
                    byteSize = 0;
                }
                previousColor = color888;
            }
            byteSize++;
            i++;

        }
        // Flushes the last run, which the loop never emits itself.
        if (byteSize > 0) {
            bytes.add(previousColor);
            bytes.add(byteSize);
        }
        return bytes;
    }

    private int[] toARGB888(Bitmap img) {
        int[] argb888 = new int[img.getHeight() * img.getWidth()];
        img.setPremultiplied(false);
        img.getPixels(argb888, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return argb888;
    }

    public NavigationInfo getCopy() {
        // progress is not copied, so the copy starts at -1; the Bitmap and Icon objects are shared
        // with this instance.
        NavigationInfo newNavigationInfo = new NavigationInfo();
        newNavigationInfo.isPublicTransport = isPublicTransport;
        newNavigationInfo.units = units;
        newNavigationInfo.eta = eta;
        newNavigationInfo.length = length;
        newNavigationInfo.duration = duration;
        newNavigationInfo.distance = distance;
        newNavigationInfo.error = error;
        newNavigationInfo.signs = signs;
        newNavigationInfo.bitmap = bitmap;
        newNavigationInfo.icon = icon;

        return newNavigationInfo;
    }

}
