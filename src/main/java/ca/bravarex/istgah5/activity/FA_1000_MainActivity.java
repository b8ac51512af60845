/*
 * Hosts the app's one screen. It inflates a layout with a main page, a player container, a menu
 * holder and a shim, adds the player and menu fragments, and presents the main screen fragment
 * through a navigation controller the first time the activity resumes. It stores itself in
 * FA.mainActivity so other code can call its public methods: show or hide the player, slide the
 * side menu open or shut, and present the contact, voice message, about, sign and live play
 * screens modally over the root view. The menu animation and shim taps share the visibility of the
 * shim and the menu holder as their state.
 */
package ca.bravarex.istgah5.activity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.media.session.MediaButtonReceiver;
import android.view.View;
import android.view.ViewGroup;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FMMainActivity;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.listeners.FMListenerGeneral;
import ca.bravarex.farhadlibrary.navigation.FMNavigationController;
import ca.bravarex.istgah5.R;
import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.menu.FA_1070_menuFragment;
import ca.bravarex.istgah5.menu.FA_1080_ContactFragment;
import ca.bravarex.istgah5.menu.FA_1082_VoiceMessageFragment;
import ca.bravarex.istgah5.menu.FA_1083_AboutFragment;
import ca.bravarex.istgah5.menu.FA_1084_SignFragment;
import ca.bravarex.istgah5.menu.FA_1085_PlayLiveFragment;
import ca.bravarex.istgah5.screens.FA_1001_MainScreenFragment;
import ca.bravarex.istgah5.screens.FA_1004_PlayerFragment;

import com.github.florent37.viewanimator.AnimationListener;
import com.github.florent37.viewanimator.ViewAnimator;

public class FA_1000_MainActivity extends FMMainActivity {

    /**
     * Stays true for the life of this instance, since nothing resets it; a recreated activity
     * starts again with false and presents the main screen again.
     */
    private boolean                         mViewAlreadyLoaded = false;
    private FragmentManager                 mFragmentManager;
    private ViewGroup                       mMainContainer;
    private ViewGroup                       mPlayerContainer;
    private ViewGroup                       mMainPage;
    private ViewGroup                       mShimView;
    private ViewGroup                       mMenuHolder;
    private ViewGroup                       mRootView;

    private FA_1001_MainScreenFragment      mMainScreenFragment;
    private FA_1004_PlayerFragment          mPlayerFragment;
    private FA_1070_menuFragment            mMenuFragment;
    /**
     * Public so other classes can push screens onto the main container; it is null until onCreate
     * builds it, and its first present happens in onResume.
     */
    public  FMNavigationController          mNavigationController;

    /**
     * Hands media button broadcasts to the player's media session; FA.player is used without a
     * check, so it must already be assigned when a broadcast arrives.
     */
    public static class MediaReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            MediaButtonReceiver.handleIntent(FA.player.getMediaSession(), intent);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The saved state is not passed to the superclass, so the superclass gets no saved state
        // to restore and the fragments and controller below are always built anew.
        super.onCreate(null);

        setContentView(R.layout.fa_1000_activity_famain);

        // Set before any fragment is added so code reached from the fragments can find this
        // activity through FA.mainActivity.
        FA.mainActivity = this;

        mFragmentManager = getSupportFragmentManager();

        mMainContainer = findViewById(R.id.m_1000_mainContainer);
        mPlayerContainer = findViewById(R.id.m_1000_playerContainer);
        mMainPage = findViewById(R.id.m_1000_mainPage);
        mShimView = findViewById(R.id.m_1000_shim_view);
        mMenuHolder = findViewById(R.id.m_1000_menuHolder);
        mRootView = findViewById(R.id.m_1000_rootView);

        mPlayerContainer.setMinimumHeight(0);

        mShimView.setVisibility(View.GONE);
        // The shim starts removed from the layout; once shown it sits over the page, and a tap on
        // it closes the menu with no completion callback.
        mShimView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setMenuVisible(false, null);
            }
        });

        mMainScreenFragment = new FA_1001_MainScreenFragment();
        mPlayerFragment = new FA_1004_PlayerFragment();
        mMenuFragment = new FA_1070_menuFragment();

        // The menu holder stays hidden until setMenuVisible opens it, and closing puts it back in
        // this same INVISIBLE state.
        mMenuHolder.setVisibility(View.INVISIBLE);

        // Player and menu fragments are attached in one transaction under fixed tags; the main
        // screen fragment is not added here but handed to the navigation controller built over
        // mMainContainer.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.add(R.id.m_1000_playerContainer, mPlayerFragment, "player_fragment_tag");
        transaction.add(R.id.m_1000_menuHolder, mMenuFragment, "menu_fragment_tag");
        transaction.commit();

        mNavigationController = new FMNavigationController(mMainContainer, getSupportFragmentManager(), mMainScreenFragment);
    }


    @Override
    public Resources.Theme getTheme() {
        Resources.Theme theme = super.getTheme();
        // Applies AppTheme over the base theme every time the theme is fetched; the true flag lets
        // its attributes replace ones already set.
        theme.applyStyle(R.style.AppTheme, true);
        return theme;
    }


    @Override
    protected void onResume() {
        super.onResume();

        // We show the view only once, no matter how many times user
        // comes to the screen.
        if (!mViewAlreadyLoaded) {
            mViewAlreadyLoaded = true;

            // The first present gets a listener that does nothing, while the menu screens below
            // pass null.
            FMListenerGeneral onComplete = new FMListenerGeneral() {
                @Override public void onRun(@Nullable FMDictionary args) {
                }
            };

            mNavigationController.modalPresent(onComplete);

            // Hide player by default
            mPlayerContainer.setVisibility (View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // The open menu's width and the page offset were computed from the old page width, so a
        // change such as rotation closes the menu instead of leaving it at a stale size.
        if (mShimView.getVisibility() == View.VISIBLE) {
            setMenuVisible(false, null);
        }
    }

    /**
     * Visibility is changed only when it differs from the requested state; hiding uses GONE, so
     * the container gives up its space in the layout.
     */
    public void setPlayerVisible(boolean pVisible) {
        if (pVisible && mPlayerContainer.getVisibility() != View.VISIBLE) {
            // Make sure player is visible
            mPlayerContainer.setVisibility (View.VISIBLE);
        }

        if (!pVisible &&  mPlayerContainer.getVisibility() != View.GONE) {
            // Make sure player is not visible
            mPlayerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Slides mMainPage right to uncover the menu holder and fades the shim in, or reverses both,
     * over 200 ms with deceleration, then runs onComplete if given. The menu width is the page
     * width minus L4A.DP2PX(56), capped at L4A.DP2PX(320) minus the same amount: if DP2PX gave 168
     * for 56 and 960 for 320, a 1080 page yields min(912, 792) = 792, while a 700 page yields 532.
     */
    public void setMenuVisible(boolean pVisible, final FMListenerGeneral onComplete) {
        int maxWidth = L4A.DP2PX(320);
        int safeWidth = mMainPage.getWidth() - L4A.DP2PX(56);
        int targetWidth = Math.min(safeWidth, maxWidth - L4A.DP2PX(56));

        if (pVisible) {
            // The shim is shown at zero alpha first so it can take taps and fade in from clear;
            // both animations start from getX and getAlpha, so a call made mid-animation carries
            // on from the current position.
            mShimView.setVisibility(View.VISIBLE);
            mShimView.setAlpha(0f);

            L4A.FM_WIDTH(mMenuHolder, targetWidth);
            mMenuHolder.setVisibility(View.VISIBLE);

            ViewAnimator.animate(mMainPage)
            .translationX(mMainPage.getX(), (float) targetWidth)
            .andAnimate(mShimView)
            .alpha(mShimView.getAlpha(), 1f)
            .duration(200)
            .decelerate()
            .onStop(new AnimationListener.Stop() {
                @Override public void onStop() {
                    if (onComplete != null) {
                        onComplete.onRun(null);
                    }
                }
            })
            .start();
        }
        else {
            // When closing, the shim and menu stay visible until the slide ends, then the shim is
            // removed and the menu hidden, and only after that does onComplete run.
            ViewAnimator.animate(mMainPage)
            .translationX(mMainPage.getX(), 0f)
            .andAnimate(mShimView)
            .alpha(mShimView.getAlpha(), 0f)
            .duration(200)
            .decelerate()
            .onStop(new AnimationListener.Stop() {
                @Override public void onStop() {
                    mShimView.setVisibility(View.GONE);
                    mMenuHolder.setVisibility(View.INVISIBLE);
                    if (onComplete != null) {
                        onComplete.onRun(null);
                    }
                }
            })
            .start();
        }
    }

    /**
     * Each show method builds a new fragment and a separate navigation controller over mRootView
     * rather than the main container, and presents it modally with no completion listener.
     */
    public void showContactUs() {
        FA_1080_ContactFragment frag = new FA_1080_ContactFragment();
        FMNavigationController nav = new FMNavigationController(mRootView, getSupportFragmentManager(), frag);
        nav.modalPresent(null);
    }

    public void showVoiceMessage() {
        FA_1082_VoiceMessageFragment frag = new FA_1082_VoiceMessageFragment();
        FMNavigationController nav = new FMNavigationController(mRootView, getSupportFragmentManager(), frag);
        nav.modalPresent(null);
    }

    public void showAbout() {
        FA_1083_AboutFragment frag = new FA_1083_AboutFragment();
        FMNavigationController nav = new FMNavigationController(mRootView, getSupportFragmentManager(), frag);
        nav.modalPresent(null);
    }

    public void showSign() {
        FA_1084_SignFragment frag = new FA_1084_SignFragment();
        FMNavigationController nav = new FMNavigationController(mRootView, getSupportFragmentManager(), frag);
        nav.modalPresent(null);
    }

    public void showRateInPlayStore() {
        String appPackageName = FA.context.getPackageName();
        // Tries the store app through the market scheme first; if no activity can handle it,
        // startActivity throws ActivityNotFoundException and the same package page opens as a web
        // link, without the flags.
        Uri uri = Uri.parse("market://details?id=" + appPackageName);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

        // Open the store page in its own task, without keeping it in our history.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    public void showPlayLive() {
        FA_1085_PlayLiveFragment frag = new FA_1085_PlayLiveFragment();
        FMNavigationController nav = new FMNavigationController(mRootView, getSupportFragmentManager(), frag);
        nav.modalPresent(null);
    }

}
