package ca.bravarex.farhadlibrary.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.views.roundviews.FMFrameLayout;
import ca.bravarex.farhadlibrary.views.roundviews.FMLinearLayout;
import ca.bravarex.istgah5.AppTestBase;
import ca.bravarex.istgah5.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric runs the Android framework on the JVM, so views inflate, lay out and draw without a
 * device.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Views made in code finish their inflation as the layout inflater would do it. */
    static class Button3 extends FMButton {
        Button3(Context context, AttributeSet attrs) {
            super(context, attrs);
            // The inflater calls this once the view is built; a view built in code would otherwise
            // never receive it.
            onFinishInflate();
        }
    }

    private Activity activity;

    @Before
    public void host() {
        // setup() takes the activity through create, start and resume, so views made from it have
        // a live context.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The id must name a TextView child, or the cast throws ClassCastException.
     */
    private static TextView child(View parent, int id) {
        return (TextView) parent.findViewById(id);
    }

    @Test
    public void buttonShowsTextAndIconInItsArrangementAndDropsQuickClicks() throws Exception {
        // With a null parent the root's layout params are not applied; only the buttons inside are
        // inspected.
        ViewGroup edit = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.fm_tableview_edit, null);
        FMButton textOnly = (FMButton) edit.findViewById(R.id.fm_tableview_edit_btn2);
        assertEquals("Delete", child(textOnly, R.id.fm_button_text_view).getText().toString());
        assertEquals(View.GONE, child(textOnly, R.id.fm_button_icon_view).getVisibility());
        FMButton iconOnly = (FMButton) edit.findViewById(R.id.fm_tableview_edit_btn1);
        assertEquals(View.GONE, child(iconOnly, R.id.fm_button_text_view).getVisibility());
        assertEquals(View.VISIBLE, child(iconOnly, R.id.fm_button_icon_view).getVisibility());

        // Each index equals the flb_arrangement value: 0 and 1 lay out in a row, 2 and 3 in a
        // column, and even values put the text second while odd values put the icon second.
        int[] orientations = {LinearLayout.HORIZONTAL, LinearLayout.HORIZONTAL, LinearLayout.VERTICAL, LinearLayout.VERTICAL};
        int[] lastChild = {R.id.fm_button_text_view, R.id.fm_button_icon_view, R.id.fm_button_text_view, R.id.fm_button_icon_view};
        // The bound of 4 must match the length of both arrays above.
        for (int arrangement = 0; arrangement < 4; arrangement++) {
            FMButton button = new Button3(activity, Robolectric.buildAttributeSet()
                    .addAttribute(R.attr.flb_arrangement, String.valueOf(arrangement))
                    .addAttribute(R.attr.flb_textString, "Go")
                    .addAttribute(R.attr.flb_iconString, "fa-star").build());
            LinearLayout inner = (LinearLayout) button.findViewById(R.id.fm_buton_linear_layout);
            assertEquals(orientations[arrangement], inner.getOrientation());
            assertEquals(lastChild[arrangement], inner.getChildAt(1).getId());
        }

        FMButton button = new Button3(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.flb_textString, "Go").build());
        assertEquals(Color.WHITE, child(button, R.id.fm_button_text_view).getCurrentTextColor());
        button.setEnabled(false);
        // Disabled text keeps the white but takes alpha 0x40, which is 64 of 255, about a quarter
        // opacity.
        assertEquals(0x40FFFFFF, child(button, R.id.fm_button_text_view).getCurrentTextColor());
        button.setEnabled(true);
        // An empty string hides the text view instead of leaving it empty and visible.
        button.setTextString("");
        assertEquals(View.GONE, child(button, R.id.fm_button_text_view).getVisibility());

        // An array lets the lambda change the count, because a captured local must be effectively
        // final.
        final int[] clicks = {0};
        button.setOnClickListener(v -> clicks[0]++);
        assertTrue(button.performClick());
        // A second click straight after the first is dropped and reports false; with the delay off
        // the third goes through, so only two reach the listener.
        assertFalse(button.performClick());
        button.setDelayBetweenClicks(false);
        assertTrue(button.performClick());
        assertEquals(2, clicks[0]);

        // The one-argument constructor must give the same white text as one built from attributes.
        FMButton made = new FMButton(activity);
        made.setTextString("Made");
        assertEquals("Made", child(made, R.id.fm_button_text_view).getText().toString());
        assertEquals(Color.WHITE, child(made, R.id.fm_button_text_view).getCurrentTextColor());
    }

    @Test
    public void iconViewShowsTwoIconsAndText() {
        FMIconView icons = new FMIconView(activity);
        icons.setmIconString("fa-star");
        icons.setmTextString("Hi");
        assertEquals(View.VISIBLE, child(icons, R.id.fm_iconview_iconview).getVisibility());
        assertEquals("Hi", child(icons, R.id.fm_iconview_textview).getText().toString());

        // The key=value pairs are joined by '&'. A later string that lacks a key leaves its
        // earlier value, and a bare name without '=' sets the first icon and clears the second.
        icons.setCombinedIcon("iconString=fa-circle&iconString2=fa-check&iconSize=20");
        assertEquals("fa-circle", icons.getmIconString());
        assertEquals("fa-check", icons.getmIconString2());
        assertEquals(View.VISIBLE, child(icons, R.id.fm_iconview_iconview2).getVisibility());
        icons.setCombinedIcon("iconSize=30&iconColor=5");
        assertEquals("fa-check", icons.getmIconString2());
        icons.setCombinedIcon("fa-home");
        assertEquals("fa-home", icons.getmIconString());
        assertNull(icons.getmIconString2());
    }

    @Test
    public void valueSelectorSnapsToTheClosestKeyAndSteps() {
        FMValueSelector selector = new FMValueSelector(activity);
        activity.setContentView(selector);
        selector.addValue("10", "Ten");
        selector.addValue("20", "Twenty");
        selector.addValue("30", "Thirty");
        final List<String> changes = new ArrayList<>();
        selector.setEventListener((view, key, value) -> changes.add(key + "=" + value));
        Button prev = (Button) selector.findViewById(R.id.fm_value_selector_prev);
        Button next = (Button) selector.findViewById(R.id.fm_value_selector_next);

        // Keys compare as numbers: 24 is nearer 20 than 30, so 20 is chosen.
        selector.setSelectedKey("24", false);
        assertEquals("20", selector.getSelectedKey());
        assertEquals("Twenty", selector.getSelectedValue());
        // Both buttons are enabled only on a middle key.
        assertTrue(prev.isEnabled() && next.isEnabled());

        next.performClick();
        assertEquals("30", selector.getSelectedKey());
        assertFalse(next.isEnabled());
        prev.performClick();
        prev.performClick();
        assertEquals("10", selector.getSelectedKey());
        assertFalse(prev.isEnabled());
        // Only the three button steps appear, so setSelectedKey with false selects without
        // notifying.
        assertEquals("[30=Thirty, 20=Twenty, 10=Ten]", changes.toString());

        // A swipe selects the page it lands on; a changed value shows on its page.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) selector.findViewById(R.id.fm_value_selector_view_pager)).setCurrentItem(1);
        // Looper work lets the pager's page change reach the selector before the key is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("20", selector.getSelectedKey());
        assertTrue(prev.isEnabled() && next.isEnabled());
        // Adding an existing key replaces its value in place instead of adding a page.
        selector.addValue("20", "Twenty!");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppTestBase.shownTexts(selector).contains("Twenty!"));

        selector.setSelectedKey("x", false);
        // A key that is not a number falls back to the first key, 10.
        assertEquals("10", selector.getSelectedKey());
        selector.clearAllValues();
        // With no values neither button is enabled.
        assertFalse(prev.isEnabled() || next.isEnabled());

        selector.addValue("1.5", "One and a half");
        selector.addValue("2.5", "Two and a half");
        selector.setSelectedKey("2.4", false);
        // 2.4 is 0.1 from 2.5 and 0.9 from 1.5, so keys with decimals snap the same way.
        assertEquals("2.5", selector.getSelectedKey());
    }

    @Test
    public void roundLayoutsClipTheirCornersDrawTheirBorderAndReportTheirSize() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fm_corner_radius, "20px")
                .addAttribute(R.attr.fm_border_width, "4px")
                .addAttribute(R.attr.fm_border_color, "#FF0000FF").build();
        ViewGroup[] layouts = {new FMFrameLayout(activity, attrs), new FMLinearLayout(activity, attrs)};
        for (ViewGroup layout : layouts) {
            final List<FMDictionary> sizes = new ArrayList<>();
            if (layout instanceof FMFrameLayout) {
                ((FMFrameLayout) layout).setOnSizeChangedListener(sizes::add);
            } else {
                ((FMLinearLayout) layout).setOnSizeChangedListener(sizes::add);
            }
            layout.setBackgroundColor(Color.RED);
            View child = new View(activity);
            child.setBackgroundColor(Color.GREEN);
            layout.addView(child, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // An exact 100 by 100 size makes layout report nw 100 and ow 0 on this first sizing.
            layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            layout.layout(0, 0, 100, 100);
            assertEquals(100, sizes.get(0).objectForKey("nw").getInteger());
            assertEquals(0, sizes.get(0).objectForKey("ow").getInteger());

            Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
            layout.draw(new Canvas(bitmap));
            // Pixel (1,1) is about 26.9 px from the corner arc's centre at (20,20), beyond the 20
            // px radius, so it is clipped even though the background is red.
            assertEquals(Color.TRANSPARENT, bitmap.getPixel(1, 1));
            // The centre shows the child over the red background.
            assertEquals(Color.GREEN, bitmap.getPixel(50, 50));
            // Row 1 lies inside the 4 px border; #FF0000FF is opaque blue in #AARRGGBB form.
            assertEquals(Color.BLUE, bitmap.getPixel(50, 1));

            Outline outline = new Outline();
            layout.getOutlineProvider().getOutline(layout, outline);
            // The outline uses the same radius as the clip, so shadows follow the rounded shape.
            assertEquals(20f, outline.getRadius(), 0);
        }
        // Posted work has to run before the context is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity, layouts[0].getContext());
    }
}
