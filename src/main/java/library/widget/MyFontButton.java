/*
 * Gives a Button the Roboto Light font from the app's assets whenever it is built with XML
 * attributes. Both attribute constructors go through readFontAttributes, which reads the MyFont
 * styleable, calls loadTypeface and then recycles the array. The context-only constructor keeps
 * the platform default font.
 */
package library.widget;

import com.br.homodriver.provider.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Button;

public class MyFontButton extends Button {
    /**
     * Null until the first successful load. After that, loadTypeface reuses it instead of reading
     * the asset again.
     */
    private Typeface typeface;

    public MyFontButton(Context context) {
        super(context);
    }

    public MyFontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readFontAttributes(context, attrs);
    }

    public MyFontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readFontAttributes(context, attrs);
    }

    private void readFontAttributes(Context context, AttributeSet attrs) {
        TypedArray attributeArray = context.obtainStyledAttributes(
                attrs,
                R.styleable.MyFont);

        String fontName = attributeArray.getString(R.styleable.MyFont_fontName);
        loadTypeface(context, fontName);
        // Recycled only after loadTypeface has used the value read from it.
        attributeArray.recycle();
    }

    private boolean loadTypeface(Context context, String fontName) {
        try {
            if (typeface == null) {

                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
            }
        } catch (Exception e) {
            // If createFromAsset throws, this logs and returns false, and setTypeface is skipped,
            // so the default font stays.
            e.printStackTrace();
            Log.e("TextView", "Could not get typeface: " + e.getMessage());
            return false;
        }

        setTypeface(typeface);
        return true;
    }
}
