package ca.bravarex.farhadlibrary.views.roundviews;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * Outline of a rounded rectangle the size of the view, so the view's shadow and clip follow its
 * rounded corners.
 */
public class FMRoundOutlineProvider extends ViewOutlineProvider {

    private final float mRadius;

    public FMRoundOutlineProvider(float radius) {
        mRadius = radius;
    }

    @Override
    public void getOutline(View view, Outline outline) {
        // Sized from the view on every outline update, so the outline follows resizes. The radius
        // is fixed at creation.
        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), mRadius);
    }
}
