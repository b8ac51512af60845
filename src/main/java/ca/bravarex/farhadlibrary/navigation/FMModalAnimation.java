/*
 * Runs the entrance and exit animations for modal views and reports when each one ends. Owners set
 * the two mode fields, then call the presentation method when showing a view and the dismissal
 * method when removing it. Both methods take a second view only to measure the slide distance, and
 * each calls its listener with null once the animation stops.
 */
package ca.bravarex.farhadlibrary.navigation;

import android.view.View;

import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

public class FMModalAnimation
{
    /**
     * Presentation and dismissal constants share the values 0 and 1, so slide-in pairs with
     * slide-out and fade-in with fade-out, but the two mode fields are set and compared
     * separately.
     */
    public static int FM_PRESENTATION_SLIDE_IN_FROM_BOTTOM = 0;
    public static int FM_DISMISSAL_SLIDE_OUT_TO_BOTTOM = 0;
    public static int FM_PRESENTATION_FADE_IN = 1;
    public static int FM_DISMISSAL_FADE_OUT = 1;

    int modalPresentationMode = FM_PRESENTATION_SLIDE_IN_FROM_BOTTOM;
    int modalDismissalMode = FM_DISMISSAL_SLIDE_OUT_TO_BOTTOM;

    /**
     * A mode that matches neither constant starts no animation, so onComplete is never called. The
     * exiting view is read only for its height.
     */
    void applyPresentationAnimation(final View viewToEnter, View viewToExit, final FMListenerGeneral onComplete)
    {
        if(modalPresentationMode == FM_PRESENTATION_SLIDE_IN_FROM_BOTTOM)
        {
            // The view starts one container height lower and moves up to its place over 200 ms
            // while fading from half to full opacity. For example, with a 1000 px container it
            // starts at translationY 1000 and ends at 0.
            ViewAnimator.animate(viewToEnter).translationY(viewToExit.getHeight(), 0).alpha(0.5f, 1).duration(200).decelerate().onStop(new AnimationListener.Stop()
            {
                @Override
                public void onStop()
                {
                    if(onComplete != null) { onComplete.onRun(null); }
                }
            }).start();
        }
        else if(modalPresentationMode == FM_PRESENTATION_FADE_IN)
        {
            ViewAnimator.animate(viewToEnter).alpha(0, 1).duration(200).decelerate().onStop(new AnimationListener.Stop()
            {
                @Override
                public void onStop()
                {
                    if(onComplete != null) { onComplete.onRun(null); }
                }
            }).start();
        }
    }

    /**
     * This mirrors the presentation. The exiting view slides down by the other view's height and
     * fades to half opacity, or fades out fully in fade mode.
     */
    void applyDismissalAnimation(final View viewToExit, View viewToEnter, final FMListenerGeneral onComplete)
    {
        if(modalDismissalMode == FM_DISMISSAL_SLIDE_OUT_TO_BOTTOM)
        {
            ViewAnimator.animate(viewToExit).translationY(0, viewToEnter.getHeight()).alpha(1, 0.5f).duration(200).decelerate().onStop(new AnimationListener.Stop()
            {
                @Override
                public void onStop()
                {
                    if(onComplete != null) { onComplete.onRun(null); }
                }
            }).start();
        }
        else if(modalDismissalMode == FM_DISMISSAL_FADE_OUT)
        {
            ViewAnimator.animate(viewToExit).alpha(1, 0).duration(200).decelerate().onStop(new AnimationListener.Stop()
            {
                @Override
                public void onStop()
                {
                    if(onComplete != null) { onComplete.onRun(null); }
                }
            }).start();
        }
    }
}
