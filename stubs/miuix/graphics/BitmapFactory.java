// Stand-in for the vendor UI library's miuix.graphics.BitmapFactory: a copy of a bitmap with rounded corners.
package miuix.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

public class BitmapFactory {

    /** A new bitmap of the same size, clipped to corners of the given radius; null for null. */
    public static Bitmap getRoundBitmap(Bitmap src, float radius) {
        if (src == null) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(out).drawRoundRect(0, 0, src.getWidth(), src.getHeight(), radius, radius, paint);
        return out;
    }
}
