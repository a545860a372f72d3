// Stand-in for the vendor UI library's miuix.internal.widget.RoundFrameLayout: a FrameLayout clipped to rounded corners.
package miuix.internal.widget;

import android.content.Context;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;

import miuix.appcompat.R;

public class RoundFrameLayout extends FrameLayout {

    public RoundFrameLayout(Context context) {
        super(context);
        final float radius = context.getResources().getDimension(R.dimen.miuix_appcompat_round_corner_radius);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClipToOutline(true);
    }
}
