/*
 * Sets the Roboto Light font from the assets folder on a TextView inflated with XML attributes.
 * The two attribute constructors call readFontAttributes, which obtains the MyFont styleable,
 * passes the value to loadTypeface and then recycles it. The context-only constructor applies no
 * custom font.
 */
package library.widget;

import com.br.homodriver.provider.R;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

public class MyFontTextView extends TextView {
	/**
	 * Holds the loaded font for this view instance. It stays null if loading fails.
	 */
	private Typeface typeface;

	public MyFontTextView(Context context) {
		super(context);
	}

	public MyFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readFontAttributes(context, attrs);
	}

	public MyFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		readFontAttributes(context, attrs);
	}

	private void readFontAttributes(Context context, AttributeSet attrs) {
		TypedArray attributeArray = context.obtainStyledAttributes(
				attrs,
				R.styleable.MyFont);

		String fontName = attributeArray.getString(R.styleable.MyFont_fontName);
		loadTypeface(context, fontName);
		// The TypedArray must be recycled after use, and it is only recycled after loading has
		// been attempted.
		attributeArray.recycle();
	}

	private boolean loadTypeface(Context context, String fontName) {
		try {
			// Loads the asset at most once per instance while it succeeds.
			if (typeface == null) {

				typeface = Typeface.createFromAsset(context.getAssets(),
						"fonts/Roboto-Light.ttf");
			}
		} catch (Exception e) {
			// Failure is logged and reported as false, and setTypeface below is never reached.
			e.printStackTrace();
			Log.e("TextView", "Could not get typeface: " + e.getMessage());
			return false;
		}

		setTypeface(typeface);
		return true;
	}
}
