/*
 * Keeps a stack of modal fragments inside one container and moves between them with sideways
 * slides. The stack shown as a whole slides in and out like a single modal. The root is pushed
 * onto the stack and into the library's modal registry on construction. modalPresent must run
 * before other calls because it sets the current fragment. Push and pop keep the registry in step
 * with the stack, one entry per fragment. Lower fragments stay added but invisible, and pop
 * removes the exiting one after its animation. modalDismiss removes every fragment at once.
 */
package ca.bravarex.farhadlibrary.navigation;

import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FarhadLibrary;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

import java.util.ArrayList;

public class FMNavigationController
{    
    private ViewGroup mHolderView;
    /**
     * An optional view that is hidden while the stack is shown and made opaque again when
     * dismissal begins.
     */
    private ViewGroup mViewToGoOut = null;
    private FragmentManager mFragmentManager;
    private FMModalAnimation mModalAnimation = new FMModalAnimation();
    /**
     * Index 0 is always the root. The last element is the top fragment shown to the user.
     */
    private ArrayList<FMModalFragment> mFragments = new ArrayList<>();
    /**
     * Stays null until modalPresent runs, and every later navigation call dereferences it.
     */
    private FMModalFragment mCurrentFragment;

    public FMNavigationController(ViewGroup holderView, FragmentManager fm, FMModalFragment rootFragment)
    {
        // The root is registered at once, so the registry holds one entry per stacked fragment
        // from the start.
        mFragments.add(rootFragment);
        FarhadLibrary.getInstance().addModalFragment(rootFragment);
        mHolderView = holderView;
        mFragmentManager = fm;
        mCurrentFragment = null;
    }

    public void modalPresent(@Nullable final FMListenerGeneral onComplete)
    {
        // This is usually the root, unless fragments were pushed before presenting. Linking the
        // controller makes the fragment's own present and dismiss calls come back here.
        mCurrentFragment = getTopFragment();
        mCurrentFragment.navigationController = this;
        
        animate(mCurrentFragment, null, onComplete);
    }

    public void setViewToGoOut(ViewGroup v){ mViewToGoOut = v; }

    public void push(FMModalFragment fragment, boolean animated, @Nullable final FMListenerGeneral onComplete)
    {
        fragment.navigationController = this;
        mFragments.add(fragment);

        // The old current fragment is passed as the exiting one, and only afterwards is the new
        // fragment made current. Swapping these two lines would animate the fragment against
        // itself.
        animate(fragment, mCurrentFragment, onComplete);
        mCurrentFragment = fragment;
        
        FarhadLibrary.getInstance().addModalFragment(fragment);
    }

    public void pop(boolean animate, @Nullable final FMListenerGeneral onComplete)
    {
        // The root is never popped. With one fragment this returns without calling onComplete,
        // unlike popToRoot.
        if(mFragments.size() <= 1)
        {
            return;
        }
        
        FarhadLibrary.getInstance().removeLastModalFragment();
            
        FMModalFragment fragmentToGoOut = mCurrentFragment;
        fragmentToGoOut.dismissKeyboard();
        // The list entry goes now, but the fragment itself stays added until animatePop removes it
        // after the slide.
        mFragments.remove(mFragments.size()-1);
        mCurrentFragment = getTopFragment();
        animatePop(mCurrentFragment, fragmentToGoOut, onComplete);
    }

    public void popToRoot(boolean animated, @Nullable final FMListenerGeneral onComplete)
    {
        // With only the root left, the callback still runs, so callers can chain on it.
        if(mFragments.size() == 1)
        {
            if(onComplete != null) { onComplete.onRun(null); }
            return;
        }

        FMModalFragment fragmentToGoOut = mCurrentFragment;
        fragmentToGoOut.dismissKeyboard();

        // Drop every fragment between the root and the top one without animation.
        while(mFragments.size() > 2)
        {
            FarhadLibrary.getInstance().removeLastModalFragment();
            // Always removing the element just below the top keeps the top fragment alive for the
            // exit slide. For example, [root, A, B, C] becomes [root, A, C] and then [root, C],
            // with one registry entry dropped per step.
            Fragment fragment = mFragments.get(mFragments.size()-2);
            mFragments.remove(mFragments.size()-2);
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.remove(fragment);
            transaction.commitNow();
        }

        // This drops the registry entry of the top fragment, whose list entry goes on the next
        // line. In the example that makes three registry removals for A, B and C.
        FarhadLibrary.getInstance().removeLastModalFragment();
        
        mFragments.remove(mFragments.size() - 1);
        mCurrentFragment = mFragments.get(0);

        animatePop(mCurrentFragment, fragmentToGoOut, onComplete);
    }

    public FMModalFragment getTopFragment()
    {
        return mFragments.get(mFragments.size()-1);
    }

    public void modalDismiss(@Nullable final FMListenerGeneral onComplete)
    {
        if(mViewToGoOut != null){ mViewToGoOut.setAlpha(1); }
        
        // One registry entry is removed per stacked fragment, the root included. The count matches
        // what the constructor and pushes added.
        for(int i=0; i<mFragments.size(); i++)
        {
            FarhadLibrary.getInstance().removeLastModalFragment();
        }
        
        // The exit animation runs only on the current fragment's view, and lower fragments are
        // already invisible.
        mCurrentFragment.dismissKeyboard();
        
        mModalAnimation.applyDismissalAnimation(mCurrentFragment.getView(), mHolderView, new FMListenerGeneral()
        {
            @Override
            public void onRun(@Nullable FMDictionary dic)
            {
                // Every fragment of the stack goes, the hidden lower ones with the top one.
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                for (FMModalFragment fragment : mFragments)
                {
                    mHolderView.removeView(fragment.getView());
                    transaction.remove(fragment);
                }
                transaction.commitNow();

                if(onComplete != null) { onComplete.onRun(null); }
            }
        });
    }

    private void animate(final FMModalFragment fragmentToEnter, final FMModalFragment fragmentToExit, @Nullable final FMListenerGeneral onComplete)
    {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        // The fragment is added synchronously so its view exists for the hooks and the animation
        // that follow.
        transaction.add(mHolderView.getId(), fragmentToEnter);
        transaction.commitNow();

        fragmentToEnter.viewWillAppear();
        
        fragmentToEnter.getView().clearAnimation();
        // This consumes touches so they never reach the fragments stacked underneath.
        fragmentToEnter.getView().setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });
        if(fragmentToExit == null)
        {
            mModalAnimation.applyPresentationAnimation(fragmentToEnter.getView(), mHolderView, new FMListenerGeneral()
            {
                @Override
                public void onRun(@Nullable FMDictionary dic)
                {
                    // The background view is hidden only after the slide-up finishes, so it stays
                    // visible behind the animating modal.
                    if(mViewToGoOut != null){ mViewToGoOut.setAlpha(0); }
                    if(onComplete != null) { onComplete.onRun(null); }

                    fragmentToEnter.viewDidAppear();
                }
            });
        }
        else
        {
            fragmentToExit.viewWillDisappear();
            // A fragment whose view was made invisible by an earlier push must be visible again
            // before it slides.
            fragmentToEnter.getView().setVisibility(View.VISIBLE);
            
            // The entering view starts one container width to the right while the exiting view
            // slides one width to the left. For example, with a width of 1080 the entering view
            // moves from 1080 to 0 and the exiting one from 0 to -1080.
            ViewAnimator.animate(fragmentToEnter.getView()).translationX(mHolderView.getWidth(), 0).andAnimate(fragmentToExit.getView()).translationX(0, mHolderView.getWidth() * -1).duration(200).decelerate().onStop(new AnimationListener.Stop()
            {
                @Override
                public void onStop()
                {
                    if(onComplete != null) { onComplete.onRun(null); }

                    fragmentToExit.viewDidDisappear();
                    fragmentToEnter.viewDidAppear();

                    // The covered fragment stays added but invisible until it is popped or the
                    // stack is dismissed.
                    fragmentToExit.getView().setVisibility(View.INVISIBLE);
                }
            }).start();
        }
    }

    void animatePop(final FMModalFragment fragmentToEnter, final FMModalFragment fragmentToExit, @Nullable final FMListenerGeneral onComplete)
    {
        fragmentToEnter.viewWillAppear();
        fragmentToExit.viewWillDisappear();
        // The fragment being revealed was left invisible when it was covered, so it is shown
        // before the slide back.
        fragmentToEnter.getView().setVisibility(View.VISIBLE);
        
        // This reverses the push: the revealed view comes from one width to the left while the
        // exiting view leaves to the right.
        ViewAnimator.animate(fragmentToEnter.getView()).translationX(mHolderView.getWidth() * -1, 0).andAnimate(fragmentToExit.getView()).translationX(0, mHolderView.getWidth()).duration(200).decelerate().onStop(new AnimationListener.Stop()
        {
            @Override
            public void onStop()
            {
                // The exiting fragment is removed only after its slide ends, so its view remains
                // on screen during the animation.
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.remove(fragmentToExit);
                transaction.commitNow();

                if(onComplete != null) { onComplete.onRun(null); }

                fragmentToEnter.viewDidAppear();
                fragmentToExit.viewDidDisappear();
            }
        }).start();
    }
    
    void fragmentConfigurationChanged(FMModalFragment fragment)
    {
    
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
    }

    public void setModalPresentationMode(int v) { mModalAnimation.modalPresentationMode = v; }
    public int getModalPresentationMode() { return mModalAnimation.modalPresentationMode; }

    public void setModalDismissalMode(int v) { mModalAnimation.modalDismissalMode = v; }
    public int getModalDismissalMode() { return mModalAnimation.modalDismissalMode; }
}
