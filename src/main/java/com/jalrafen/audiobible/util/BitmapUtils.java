package com.jalrafen.audiobible.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.jalrafen.audiobible.R;

import java.lang.reflect.Field;

public class BitmapUtils {

    public static Bitmap loadBitmapResource(Resources res, String resourceName)
    {
        Bitmap bitmap = null;

        try
        {
            // Looks the drawable id up by field name through reflection; an unknown name lands in
            // the catch and returns null.
            Class resources = R.drawable.class;

            Field id = resources.getDeclaredField(resourceName);

            bitmap = BitmapFactory.decodeResource(res, id.getInt(null));

        }
        catch (Exception e)
        {
            Log.e("BitmapUtils", "loadBitmapResource error: " + e.getLocalizedMessage(), e );
        }

        return bitmap;
    }

    //Draws the text centered on a copy of the placeholder image
    public static BitmapDrawable createPlaceHolder(Resources res, String text )
    {
        Bitmap placeHolderBitmap = BitmapFactory.decodeResource( res, R.drawable.dynamic_placeholder );
        // The decoded resource is immutable, so drawing needs a mutable ARGB_8888 copy.
        Bitmap mutableBitmap = placeHolderBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Typeface tf = Typeface.create("Helvetica",Typeface.BOLD);

        Paint paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(convertToPixels(res, 30));

        Rect textRect = new Rect();
        // Measures the text at the 30dp size to decide whether it fits.
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas( mutableBitmap );

        //If the text is bigger than the canvas , reduce the font size
        if(textRect.width() >= (canvas.getWidth() - 4)) // the padding on either sides is considered as 4, so as to appropriately fit in the text
            paint.setTextSize(convertToPixels(res, 7));        //Scaling needs to be used for different dpi's

        //Calculate the positions
        int xPos = (canvas.getWidth() / 2) - 2;     //-2 is for regulating the x position offset

        //"- ((paint.descent() + paint.ascent()) / 2)" is the distance from the baseline to the center.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;

        canvas.drawText(text, xPos, yPos, paint);

        return new BitmapDrawable(res, mutableBitmap);
    }

    public static int convertToPixels(Resources res, int nDP)
    {
        DisplayMetrics dm = res.getDisplayMetrics();
        final float conversionScale = dm.density;

        // Adding 0.5 rounds to the nearest pixel, e.g. 30dp at density 1.5 gives 45.5, truncated
        // to 45.
        return (int) ((nDP * conversionScale) + 0.5f);

    }

}
