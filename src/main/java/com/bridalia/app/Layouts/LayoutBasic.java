/*
 * A RelativeLayout that shows a direction arrow and six text labels and recolors them from a
 * theme. The constructor inflates the layout and caches each child view in a field. update then
 * tints the arrow image and sets the text and background colors of every label. update relies on
 * those cached fields, so it works only on an instance built through a constructor.
 */
package com.bridalia.app.Layouts;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridalia.app.R;
import com.bridalia.app.Settings;

public class LayoutBasic extends RelativeLayout {


    ImageView imageDirection;
    TextView length;
    TextView time;
    TextView eta;
    TextView instruction;
    TextView distance;
    TextView duration;

    public LayoutBasic(final Context context) {
        // Passes null attributes so both constructors share the same inflation and lookup code.
        this(context, null);


    }

    public LayoutBasic(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        inflate(getContext(), R.layout.view_basic, this);


        // These lookups must follow inflate, because the child views exist only after the layout
        // is attached to this view.
        imageDirection = findViewById(R.id.image_direction);
        length = findViewById(R.id.length);
        time = findViewById(R.id.time);
        eta = findViewById(R.id.eta);
        instruction = findViewById(R.id.instruction);
        distance = findViewById(R.id.distance);
        duration = findViewById(R.id.duration);

    }


    public void update(Context context, Settings.Theme currentTheme) {

        //set arrow color
        BitmapDrawable dr = (BitmapDrawable) context.getDrawable(R.mipmap.preview_direction);

        // The cast requires the mipmap resource to load as a BitmapDrawable; any other drawable
        // type throws ClassCastException.
        imageDirection.setImageBitmap(changeBitmapColor(dr.getBitmap(), currentTheme.arrowColor));

        //set label text color
        length.setTextColor(currentTheme.labelColor);
        time.setTextColor(currentTheme.labelColor);
        eta.setTextColor(currentTheme.labelColor);
        instruction.setTextColor(currentTheme.labelColor);
        distance.setTextColor(currentTheme.labelColor);
        duration.setTextColor(currentTheme.labelColor);

        //set label background color
        length.setBackgroundColor(currentTheme.labelBackgroundColor);
        time.setBackgroundColor(currentTheme.labelBackgroundColor);
        eta.setBackgroundColor(currentTheme.labelBackgroundColor);
        instruction.setBackgroundColor(currentTheme.labelBackgroundColor);
        distance.setBackgroundColor(currentTheme.labelBackgroundColor);
        duration.setBackgroundColor(currentTheme.labelBackgroundColor);
    }


    private Bitmap changeBitmapColor(Bitmap sourceBitmap, int color) {
        // Draws into a new bitmap of the same size, so the resource's own bitmap is not modified.
        Bitmap resultBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Paint p = new Paint();
        // Multiplies each RGB channel by the matching channel of color and adds 0x000001, which
        // raises only blue by 1; a white pixel tinted 0xFF0000 becomes (255, 0, 1), and alpha is
        // unchanged.
        ColorFilter filter = new LightingColorFilter(color, 1);
        p.setColorFilter(filter);

        Canvas canvas = new Canvas(resultBitmap);
        // Drawing at the origin with the filtered paint copies every source pixel through the
        // tint, so the arrow keeps its shape and transparency.
        canvas.drawBitmap(sourceBitmap, 0, 0, p);
        return resultBitmap;
    }

}
