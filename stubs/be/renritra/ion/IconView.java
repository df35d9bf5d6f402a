/*
 * Stand-in for be.renritra.ion's IconView (see Icon.java): a TextView that shows one icon in the
 * icon font.
 */
package be.renritra.ion;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class IconView extends TextView {
    private static final Map<Integer, Typeface> TYPEFACES = new HashMap<>();

    public IconView(Context context) {
        this(context, null);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(loadTypeface(R.raw.ionicons, context));
    }

    public void setIcon(Icon icon) {
        setText(String.valueOf(icon.character));
    }

    /**
     * The typeface of a raw font resource, made once from a copy in the cache folder, since a
     * Typeface is made from a file or an asset and not from a raw resource.
     */
    public static synchronized Typeface loadTypeface(int rawId, Context context) {
        Typeface typeface = TYPEFACES.get(rawId);
        if (typeface != null) return typeface;
        File file = new File(context.getCacheDir(), "font-" + rawId + ".ttf");
        try (InputStream in = context.getResources().openRawResource(rawId);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            throw new IllegalStateException("Can't copy the icon font", e);
        }
        typeface = Typeface.createFromFile(file);
        TYPEFACES.put(rawId, typeface);
        return typeface;
    }
}
