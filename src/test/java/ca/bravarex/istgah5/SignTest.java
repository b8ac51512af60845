package ca.bravarex.istgah5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import ca.bravarex.istgah5.core.FASettings;
import ca.bravarex.istgah5.menu.FA_1084_SignFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class SignTest extends AppTestBase {

    /**
     * Each test sets ANDROID_ID before launch; a fresh nanoTime id starts as a device that has not
     * signed.
     */
    private void openSign(String deviceId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
        launchAndWaitForList();
        activity.showSign();
        idle(700);
    }

    private boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    private void type(String name, String from) {
        ((EditText) view(R.id.m_1084_name_text)).setText(name);
        ((EditText) view(R.id.m_1084_from_text)).setText(from);
    }

    @Test
    public void signUpOnceThenTheScreenShowsItIsSigned() {
        openSign("sign-" + System.nanoTime());
        assertTrue(shown(R.id.m_1084_wait_view));
        assertEquals(activity.getString(R.string.sign_next_program_connect), text(R.id.m_1084_wait_text));
        waitUntil(() -> shown(R.id.m_1084_contents_view));
        assertEquals(activity.getString(R.string.sign_next_program_text_1), text(R.id.m_1084_top_text));
        assertFalse(view(R.id.m_1084_send_button).isEnabled());

        // Spaces around the name are trimmed before saving.
        type(" Sara ", "Toronto");
        assertTrue(view(R.id.m_1084_send_button).isEnabled());
        click(R.id.m_1084_send_button);
        assertEquals(activity.getString(R.string.sign_sending), text(R.id.m_1084_wait_text));
        waitUntil(() -> shown(R.id.m_1084_contents_view));
        assertEquals(activity.getString(R.string.sign_res_1), text(R.id.m_1084_top_text));
        assertFalse(view(R.id.m_1084_name_text).isEnabled());
        assertEquals("Sara", FASettings.GET(FASettings.FA_SETTING_SIGN_NAME));
        assertEquals("Toronto", FASettings.GET(FASettings.FA_SETTING_SIGN_FROM));

        click(R.id.m_1084_closeButton);
        // With the local name cleared, reopening still shows signed with the name filled in, so
        // both come from the server for this device id.
        FASettings.SET(FASettings.FA_SETTING_SIGN_NAME, "");
        activity.showSign();
        idle(700);
        waitUntil(() -> shown(R.id.m_1084_contents_view));
        assertEquals(activity.getString(R.string.sign_exists), text(R.id.m_1084_top_text));
        assertEquals("Sara", text(R.id.m_1084_name_text));
        assertFalse(view(R.id.m_1084_send_button).isEnabled());
    }

    @Test
    public void sendNeedsMoreThanThreeCharactersInBothFields() {
        openSign("sign-" + System.nanoTime());
        waitUntil(() -> shown(R.id.m_1084_contents_view));
        // "  abc  " trims to 3 characters and "Sar" has 3, so send stays off; 4 in both turns it
        // on.
        type("Sara", "  abc  ");
        assertFalse(view(R.id.m_1084_send_button).isEnabled());
        type("Sar", "abcd");
        assertFalse(view(R.id.m_1084_send_button).isEnabled());
        type("Sara", "abcd");
        assertTrue(view(R.id.m_1084_send_button).isEnabled());
    }

    @Test
    public void closeAndBackWaitForTheServerAndARefusalShowsTheError() {
        // With no device id the server does not answer status 1.
        openSign("");
        assertFalse(view(R.id.m_1084_closeButton).isEnabled());
        pressBack();
        assertNotNull(fragmentOf(FA_1084_SignFragment.class));

        // Once the refusal shows the error view, close and back work again.
        waitUntil(() -> shown(R.id.m_1084_error_view));
        assertFalse(shown(R.id.m_1084_contents_view));
        assertTrue(view(R.id.m_1084_closeButton).isEnabled());
        pressBack();
        waitUntil(() -> fragmentOf(FA_1084_SignFragment.class) == null);
    }
}
