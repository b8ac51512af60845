package ca.bravarex.istgah5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.view.View;

import ca.bravarex.istgah5.core.FA;
import ca.bravarex.istgah5.core.FAIstgah5;
import ca.bravarex.istgah5.screens.FA_1001_MainScreenFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppTestBase {

    @Test
    public void appStartsThroughItsApplicationAndShowsTheMainScreenWaiting() {
        // launch() goes through the manifest's application class and the main activity.
        launch();

        // The FA static fields checked below are set up by this application class.
        assertSame(FAIstgah5.class, RuntimeEnvironment.getApplication().getClass());
        assertNotNull(FA.context);
        assertNotNull(FA.settings);
        assertNotNull(FA.feedManager);
        assertNotNull(FA.downloadManager);
        assertNotNull(FA.feedPosition);
        assertNotNull(FA.player);
        assertSame(activity, FA.mainActivity);

        FA_1001_MainScreenFragment main = fragmentOf(FA_1001_MainScreenFragment.class);
        // The main screen fragment is placed directly in the main container.
        assertSame(view(R.id.m_1000_mainContainer), main.getView().getParent());
        // Until the feed arrives only the wait view shows; the player is gone and the menu is
        // invisible but keeps its space.
        assertEquals(View.VISIBLE, view(R.id.m_1001_waitview).getVisibility());
        assertEquals(View.GONE, view(R.id.m_1000_playerContainer).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.m_1000_menuHolder).getVisibility());
    }
}
