package app.resources.attrs;

import com.br.homodriver.provider.R;

/**
 * The styleable the MyFont* widgets read, in place of a generated R.styleable field.
 */
public final class AppStyleables {
    public static final class AppStyleable {
        public static final int[] app = R.styleable.MyFont;
    }
}
