/*
 * Shows one fragment as a modal layer over a container view, either alone or as a page of a
 * navigation controller. When a controller is attached, present and dismiss pass straight to it.
 * Otherwise the fragment adds itself to the given manager, animates in, and records itself in the
 * library's modal registry. Dismissal undoes those steps in reverse. Back-key notifications reach
 * every live instance, but only the fragment that is last in the registry runs its back handler.
 * Subclasses override the empty lifecycle hooks.
 */
package ca.bravarex.farhadlibrary.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMNotification;
import ca.bravarex.farhadlibrary.FarhadLibrary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;

import java.io.Serializable;
import java.util.HashSet;

public class FMModalFragment extends Fragment
{
    private FMModalAnimation mModalAnimation = new FMModalAnimation();
    private ViewGroup mHolderView;
    private FragmentManager mFragmentManager;
    public FMNavigationController navigationController;

    public FMModalFragment()
    {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(null);

        // Registration lasts from creation to destruction. Each notification is routed through a
        // check that the fragment is the topmost modal.
        FMNotification.getInstance().register(this, L4A.FM_BACK_KEY_PRESSED_NOTIFICATION, new FMNotification.OnNotificationListener()
        {
            @Override
            public void newNotificationReceived(String notificationName, Parcelable object, Serializable dic)
            {
                FMModalFragment.this.callOnBackButtonClicked();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Unregisters before the superclass teardown, so a destroyed fragment no longer receives
        // back-key notifications.
        FMNotification.getInstance().unregister(this, L4A.FM_BACK_KEY_PRESSED_NOTIFICATION);
        super.onDestroy();
    }

    /**
     * The holder and manager are stored only on the standalone path, and modalDismiss relies on
     * them later. In controller mode both arguments are ignored.
     */
    public void modalPresent(final ViewGroup holderView, FragmentManager fm, @Nullable final FMListenerGeneral onComplete)
    {
        if(navigationController != null)
        {
            navigationController.modalPresent(onComplete);
        }
        else
        {
            mHolderView = holderView;
            mFragmentManager = fm;

            // viewWillAppear runs before the fragment is added. commitNow adds it synchronously,
            // so getView() already returns the created view on the next line.
            viewWillAppear();

            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(mHolderView.getId(), this);
            transaction.commitNow();

            getView().clearAnimation();
            // Returning true consumes every touch on the modal's root, so taps do not fall through
            // to views beneath it.
            getView().setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            // Completion order is caller callback, then viewDidAppear, then registry entry. The
            // fragment counts as topmost for back handling only after the animation ends.
            mModalAnimation.applyPresentationAnimation(getView(), holderView, new FMListenerGeneral()
            {
                @Override
                public void onRun(@Nullable FMDictionary dic)
                {
                    if(onComplete != null) { onComplete.onRun(null); }

                    viewDidAppear();
                    
                    FarhadLibrary.getInstance().addModalFragment(FMModalFragment.this);
                }
            });
        }
    }

    public void modalDismiss(@Nullable final FMListenerGeneral onComplete)
    {
        if(navigationController != null)
        {
            navigationController.modalDismiss(onComplete);
        }
        else
        {
            // The registry entry is removed before the animation starts, so back presses during
            // dismissal go to the fragment underneath. Any exception is printed and dismissal goes
            // on.
            try
            {
                FarhadLibrary.getInstance().removeLastModalFragment();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            
            viewWillDisappear();

            dismissKeyboard();
            
            // After the exit animation the view is detached from the holder and the fragment is
            // removed in a synchronous transaction. Only then do the caller callback and
            // viewDidDisappear run.
            mModalAnimation.applyDismissalAnimation(getView(), mHolderView, new FMListenerGeneral()
            {
                @Override
                public void onRun(@Nullable FMDictionary dic)
                {
                    mHolderView.removeView(getView());

                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    transaction.remove(FMModalFragment.this);
                    transaction.commitNow();

                    if(onComplete != null) { onComplete.onRun(null); }
                    
                    viewDidDisappear();
                }
            });
        }
    }

    /**
     * These accessors write the mode into this fragment's own animation object, which applies only
     * on the standalone path. A controller uses its own modes.
     */
    public void setModalPresentationMode(int v) { mModalAnimation.modalPresentationMode = v; }
    public int getModalPresentationMode() { return mModalAnimation.modalPresentationMode; }

    public void setModalDismissalMode(int v) { mModalAnimation.modalDismissalMode = v; }
    public int getModalDismissalMode() { return mModalAnimation.modalDismissalMode; }

    public void dismissKeyboard()
    {
        try
        {
            // Casting the root to ViewGroup lets the search cover the whole hierarchy for the
            // focused view. Any failure, such as a null or non-group root, is printed rather than
            // thrown.
            View v = ((ViewGroup) getView()).findFocus();
            if(v != null)
            {
                InputMethodManager imm = (InputMethodManager)FarhadLibrary.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private HashSet<TextView> getTextViews(ViewGroup v)
    {
        HashSet<TextView> arr = new HashSet<>();

        for(int i=0; i<v.getChildCount(); i++)
        {
            View cv = v.getChildAt(i);
            if(cv instanceof TextView)
            {
                arr.add((TextView)cv);
            }
            else if(cv instanceof ViewGroup)
            {
                arr.addAll(getTextViews((ViewGroup)cv));
            }
        }

        return arr;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The notice reaches the controller only when this fragment belongs to one.
        if(navigationController != null)
        {
            navigationController.fragmentConfigurationChanged(this);
        }
    }

    private void callOnBackButtonClicked()
    {
        // This comparison makes the single back key act only on the topmost modal, even though
        // every registered fragment hears the notification.
        FMModalFragment lastModalFragment = FarhadLibrary.getInstance().getLastModalFragment();
        if(lastModalFragment != null && lastModalFragment.equals(this))
            onBackButtonClicked();
    }

    /**
     * These hooks do nothing here. Subclasses override them to react to the appear and disappear
     * phases driven by the present, dismiss, push and pop paths.
     */
    public void viewWillAppear() { }
    public void viewDidAppear() { }
    public void viewWillDisappear() { }
    public void viewDidDisappear() { }
    public void onBackButtonClicked() { }
}
