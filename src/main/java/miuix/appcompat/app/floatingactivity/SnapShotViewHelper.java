/*
 * Captures a view's drawing cache as a rounded-corner bitmap and wraps it in a RoundFrameLayout
 * that holds the page's bounds, giving a static view of the page. The corner radius is read once
 * from resources into a shared static field.
 */
package miuix.appcompat.app.floatingactivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

import miuix.appcompat.R;
import miuix.appcompat.app.AppCompatActivity;
import miuix.graphics.BitmapFactory;
import miuix.internal.widget.RoundFrameLayout;

public class SnapShotViewHelper {

    private static float mRadius;

    private static void checkRadius(Context context) {
        // A zero radius means the radius has not been loaded yet. If the dimension really is 0, it
        // is simply read again on every call.
        if (mRadius == 0) {
            mRadius = context.getResources().getDimensionPixelSize(R.dimen.miuix_appcompat_round_corner_radius);
        }
    }


    /**
     * 快照
     *
     * @param view view
     * @return 带有圆角的快照
     */
    public static Bitmap getSnapShot(View view) {
        Context context = view.getContext();
        checkRadius(context);

        view.setDrawingCacheEnabled(true);
        // The cache is built, read and rounded while it is enabled. It is then destroyed and
        // caching is switched off, whatever its earlier setting was.
        view.buildDrawingCache();
        Bitmap drawingCache = view.getDrawingCache();

        //带圆角快照
        Bitmap snapShot = BitmapFactory.getRoundBitmap(drawingCache, mRadius);

        view.destroyDrawingCache();
        view.setDrawingCacheEnabled(false);
        return snapShot;
    }

    public static View generateSnapShotView(AppCompatActivity activity) {
        View panel = activity.getPanel();
        return generateSnapShotView(panel, getSnapShot(panel));
    }

    public static View generateSnapShotView(View page, Bitmap bitmapSnapShot) {
        if (bitmapSnapShot != null) {
            RoundFrameLayout roundFrameLayout = new RoundFrameLayout(page.getContext());
            // These views get no parent layout pass, so they are laid out by hand. The outer frame
            // takes the page's position and the inner frame takes the bitmap's size at origin 0,0.
            roundFrameLayout.layout(page.getLeft(), page.getTop(),
                    page.getRight(), page.getBottom());

            FrameLayout frameLayout = new FrameLayout(page.getContext());
            frameLayout.layout(0, 0, bitmapSnapShot.getWidth(), bitmapSnapShot.getHeight());
            BitmapDrawable backgroundDrawable = new BitmapDrawable(
                    page.getContext().getResources(), bitmapSnapShot);
            frameLayout.setBackground(backgroundDrawable);

            roundFrameLayout.addView(frameLayout);
            return roundFrameLayout;
        } else {
            // This null is returned for a null bitmap, so callers of either generateSnapShotView
            // overload must check for it.
            return null;
        }
    }
}
