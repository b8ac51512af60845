/*
 * A horizontal picker that shows one string value at a time from a key/value dictionary, paging
 * through them in a ViewPager with previous and next buttons. The order returned by getAllKeys
 * defines page positions, and the selection is kept as a key, not an index, so every method turns
 * it back into an index with indexOf. Buttons, swipes and outside callers all go through
 * setSelectedKey, which snaps the key to one that exists, moves the pager and refreshes the
 * buttons. updateValues and updateButtons do nothing until onFinishInflate has found the child
 * views, so values and attributes set before then are applied only when inflation finishes.
 */
package ca.bravarex.farhadlibrary.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FarhadLibrary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.R;

import java.util.ArrayList;

public class FMValueSelector extends LinearLayout
{
	/**
	 * Source of both the page texts and their order, read again on every call rather than cached.
	 */
	private FMDictionary mValues;
	/**
	 * May be null or hold a key that is absent; setSelectedKey replaces either with an existing
	 * key whenever there are keys.
	 */
	private String mSelectedKey;
	/**
	 * Icon name shown on the next button; null falls back to the default right arrow in
	 * updateButtons.
	 */
	private String mIconRight;
	private String mIconLeft;
	/**
	 * Zero means the text size from the page layout is kept.
	 */
	private float mTextSize;
	private int mButtonColorPressed;
	private int mButtonColorEnabled;
	private int mButtonColorDisabled;
	private int mTextColor;

	private Button mPrevButton;
	private Button mNextButton;
	private ViewPager mViewPager;
	private LayoutInflater mInflater;

	private Listener mListener = null;

	/**
	 * When true, selection changes and key lists are written to the log through L4A.
	 */
	public boolean mIsDebug = false;

	private boolean isIconifyInitialized = false;
	/**
	 * Set only in onFinishInflate, and used as the sign that the child views exist.
	 */
	private FrameLayout mFrameLayout = null;

	public FMValueSelector(Context context)
	{
		super(context);

		// Only the single-argument constructor skips initializeAttrs, so the icon fields keep
		// their default names and colors keep their hard-coded defaults. Made in code, no inflater
		// will finish the inflation.
		initializeViews(context);
		onFinishInflate();
	}

	/**
	 * initializeAttrs runs after initializeViews so that XML values replace the defaults set
	 * there; the inflater calls onFinishInflate afterwards.
	 */
	public FMValueSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		initializeViews(context);
		initializeAttrs(context, attrs);
	}

	public FMValueSelector(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		initializeViews(context);
		initializeAttrs(context, attrs);
	}

	/**
	 * The selected key is kept, so indexOf finds nothing and both buttons turn disabled; the pager
	 * is hidden because the list is empty.
	 */
	public void clearAllValues()
	{
		mValues.removeAllObjects();

		if (mViewPager != null)
			mViewPager.getAdapter().notifyDataSetChanged();

		updateValues();
	}

	/**
	 * Only the pager is told about the change; the button states and pager position are not
	 * refreshed until recreate, setSelectedKey or a layout pass calls updateValues.
	 */
	public void addValue(String key, String value)
	{
		mValues.setObjectForKey(key, value);

		if (mViewPager != null)
			mViewPager.getAdapter().notifyDataSetChanged();
	}

	/**
	 * Reapplies the current selection to the pager and the buttons, for use after a batch of
	 * addValue calls.
	 */
	public void recreate()
	{
		updateValues();
	}

	public String getSelectedKey()
	{
		return mSelectedKey;
	}

	/**
	 * Looks the value up by the stored key, so it reflects whatever setSelectedKey last snapped
	 * the selection to.
	 */
	public String getSelectedValue()
	{
		return mValues.objectForKey(mSelectedKey).getString();
	}

	public void setEventListener(Listener listener)
	{
		mListener = listener;
	}

	private void initializeViews(Context context)
	{
		mValues = new FMDictionary();

		// In the layout preview the picker gets four sample values and a selection so the editor
		// has pages to draw, and the icon font is set up so the arrow texts render.
		if (isInEditMode())
		{
			FarhadLibrary.getInstance().InitIconify();

			mValues.removeAllObjects();
			mValues.setObjectForKey("v1", "Value 1");
			mValues.setObjectForKey("v2", "Value 2");
			mValues.setObjectForKey("v3", "Value 3");
			mValues.setObjectForKey("v4", "Value 4");
			mSelectedKey = "v1";
		}

		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing this as the root attaches the layout's children directly to this view.
		mInflater.inflate(R.layout.fm_value_selector_view, this);

		mButtonColorEnabled = Color.WHITE;
		mButtonColorDisabled = Color.parseColor("#66ffffff");
		mButtonColorPressed = Color.parseColor("#666666");
		mTextColor = Color.WHITE;
		mTextSize = 0;
		mIconLeft = "ion-arrow-left-b";
		mIconRight = "ion-arrow-right-b";

		if (isInEditMode())
			updateValues();
	}

	private void initializeAttrs(Context context, AttributeSet attrs)
	{
		// Read through the theme so that attribute values given by theme references resolve.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FMValueSelector, 0, 0);

		try
		{
			mButtonColorEnabled = ta.getColor(R.styleable.FMValueSelector_fm_button_color_enabled, Color.WHITE);
			mButtonColorPressed = ta.getColor(R.styleable.FMValueSelector_fm_button_color_pressed, Color.parseColor("#666666"));
			mButtonColorDisabled = ta.getColor(R.styleable.FMValueSelector_fm_button_color_disabled, Color.parseColor("#66ffffff"));

			mTextColor = ta.getColor(R.styleable.FMValueSelector_fm_text_color, Color.WHITE);
			mTextSize = ta.getDimension(R.styleable.FMValueSelector_fm_text_size, 0);

			// getString returns null when the attribute is absent, which replaces the default icon
			// names; updateButtons then falls back to the default arrows.
			mIconLeft = ta.getString(R.styleable.FMValueSelector_fm_icon_left);
			mIconRight = ta.getString(R.styleable.FMValueSelector_fm_icon_right);
		}
		finally
		{
			ta.recycle();

			updateValues();
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();

		// Looked up first so that updateValues, called at the end, is no longer skipped.
		mFrameLayout = findViewById(R.id.fm_value_selector_framelayout);

		// setup prev button
		mPrevButton = findViewById(R.id.fm_value_selector_prev);

		mPrevButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectPrevValue();
			}
		});

		// setup next button
		mNextButton = findViewById(R.id.fm_value_selector_next);
		mNextButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				selectNextValue();
			}
		});

		mViewPager = findViewById(R.id.fm_value_selector_view_pager);

		final ViewPagerAdapter viewPagerAdapter = new ViewPagerAdapter();
		mViewPager.setAdapter(viewPagerAdapter);
		// The page listener keeps the selected key in step with a swipe.
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageSelected(int position)
			{
				// A swipe selects like the buttons do; a page set from the selected key changes
				// nothing.
				ArrayList<String> keys = mValues.getAllKeys();
				if (position >= 0 && position < keys.size() && !keys.get(position).equals(mSelectedKey))
				{
					// No scroll is requested because the pager is already on that page.
					setSelectedKey(keys.get(position), false);
					if (mListener != null)
						mListener.onValueChanged(FMValueSelector.this, mSelectedKey, mValues.objectForKey(mSelectedKey).getString());
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2)
			{
			}

			@Override
			public void onPageScrollStateChanged(int pos)
			{
			}
		});

		updateValues();
	}

	/**
	 * After a configuration change, a resize or a measure pass the pager may have been rebuilt or
	 * moved, so the stored key is applied to it again without animation.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		updateValues();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);

		updateValues();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		updateValues();
	}

	/**
	 * Shows the pager only when there are keys and jumps it to the stored key's position; for keys
	 * [a, b, c] and selected key "b" the pager goes to item 1.
	 */
	@SuppressLint("SetTextI18n")
	private void updateValues()
	{
		if (mFrameLayout == null)
			return;

		ArrayList<String> keys = mValues.getAllKeys();
		mViewPager.setVisibility(keys.size() == 0 ? View.INVISIBLE : View.VISIBLE);

		int selectedItem = keys.indexOf(mSelectedKey);
		mViewPager.setCurrentItem(selectedItem, false);

		updateButtons();
	}

	private void updateButtons()
	{
		if (mFrameLayout == null)
			return;

		// Icon names are wrapped in braces, the markup the icon text expects; an icon name of
		// "ion-star" becomes "{ion-star}".
		mPrevButton.setText(mIconLeft == null ? "{ion-arrow-left-b}" : "{" + mIconLeft + "}");
		mNextButton.setText(mIconRight == null ? "{ion-arrow-right-b}" : "{" + mIconRight + "}");

		ArrayList<String> keys = mValues.getAllKeys();

		// update prev and next buttons state
		if (mIsDebug)
			L4A.NSLOG("keys: " + keys + " sel: " + mSelectedKey);
		int selectedItem = keys.indexOf(mSelectedKey);
		// With 3 keys, index 2 fails 2 < 2 and disables next, while index 0 fails the check below
		// and disables prev; an index of -1, from a missing key, disables both.
		if (selectedItem >= 0 && selectedItem < keys.size() - 1)
		{
			mNextButton.setEnabled(true);
		}
		else
		{
			mNextButton.setEnabled(false);
		}

		if (selectedItem >= 1 && selectedItem < keys.size())
		{
			mPrevButton.setEnabled(true);
		}
		else
		{
			mPrevButton.setEnabled(false);
		}

		// ColorStateList takes the first matching state set, so pressed comes before enabled.
		int[][] states = new int[][]{
				new int[]{android.R.attr.state_pressed}, // pressed
				new int[]{android.R.attr.state_enabled}, // enabled
				new int[]{-android.R.attr.state_enabled} // disabled
		};

		int[] colors = new int[]{
				mButtonColorPressed,
				mButtonColorEnabled,
				mButtonColorDisabled
		};

		ColorStateList buttonColors = new ColorStateList(states, colors);
		mNextButton.setTextColor(buttonColors);
		mPrevButton.setTextColor(buttonColors);

		mPrevButton.requestLayout();
	}

	/**
	 * Moves to the following key with an animated scroll; at the last key or with no valid
	 * selection nothing happens and the listener is not called.
	 */
	private void selectNextValue()
	{
		ArrayList<String> keys = mValues.getAllKeys();
		int selectedItem = keys.indexOf(mSelectedKey);

		if (selectedItem >= 0 && selectedItem < keys.size() - 1)
		{
			String key = keys.get(selectedItem + 1);
			setSelectedKey(key, true);

			// The listener fires only for button presses and swipes; setSelectedKey called from
			// outside never notifies it.
			if (mListener != null)
				mListener.onValueChanged(this, key, mValues.objectForKey(key).getString());
		}
	}

	/**
	 * Mirror of selectNextValue, moving one key back; at the first key it does nothing.
	 */
	private void selectPrevValue()
	{
		ArrayList<String> keys = mValues.getAllKeys();
		int selectedItem = keys.indexOf(mSelectedKey);

		if (selectedItem >= 1 && selectedItem < keys.size())
		{
			String key = keys.get(selectedItem - 1);
			setSelectedKey(key, true);

			if (mListener != null)
				mListener.onValueChanged(this, key, mValues.objectForKey(key).getString());
		}
	}

	/**
	 * Stores the key, replaces it with an existing key when needed, then moves the pager (animated
	 * when scroll is true) and refreshes the buttons. With no keys the given key is stored as it
	 * is and the pager is not moved to a valid page.
	 */
	public void setSelectedKey(String selectedKey, boolean scroll)
	{
		mSelectedKey = selectedKey;
		if (mIsDebug)
			L4A.NSLOG("setSelectKey1: " + mSelectedKey);

		ArrayList<String> keys = mValues.getAllKeys();
		if (keys.size() > 0)
		{
			if (mSelectedKey == null)
			{
				mSelectedKey = keys.get(0);
			}
			else if (keys.indexOf(mSelectedKey) < 0)
			{
				// A missing key snaps to the numerically nearest key only when every key and the
				// given key are plain numbers; otherwise it falls back to the first key.
				if (isKeysNumeric() && isStringNumeric(mSelectedKey))
				{
					// find closest key to selected key
					int closestIndex = 0;
					double closestDistance = Double.MAX_VALUE;

					for (int i = 0; i < keys.size(); i++)
					{
						// Read as decimals, since the regex allows keys such as "2.5".
						double distance = Math.abs(Double.valueOf(mSelectedKey) - Double.valueOf(keys.get(i)));

						// Strict less-than keeps the earlier key on a tie; with keys "1", "5",
						// "10" and key "6" the distances are 5, 1 and 4, so "5" is chosen, and key
						// "3" ties 2 and 2 and picks "1".
						if (distance < closestDistance)
						{
							closestDistance = distance;
							closestIndex = i;
						}
					}

					mSelectedKey = keys.get(closestIndex);
				}
				else
				{
					mSelectedKey = keys.get(0);
				}
			}
		}
		if (mIsDebug)
			L4A.NSLOG("setSelectKey2: " + mSelectedKey);

		int selectedItem = keys.indexOf(mSelectedKey);
		if (mViewPager != null)
			mViewPager.setCurrentItem(selectedItem, scroll);
		updateButtons();
	}

	/**
	 * True when every key is an unsigned integer or decimal such as "7" or "2.5"; an empty key
	 * list yields true, and a null key throws inside the loop and yields false.
	 */
	private boolean isKeysNumeric()
	{
		ArrayList<String> keys = mValues.getAllKeys();

		try
		{
			for (int i = 0; i < keys.size(); i++)
			{
				if (!keys.get(i).matches("\\d+(?:\\.\\d+)?"))
					return false;
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}

	/**
	 * Same pattern as isKeysNumeric: no sign, no exponent and no leading dot, so "-3" or ".5"
	 * count as non-numeric.
	 */
	private boolean isStringNumeric(String str)
	{
		return str.matches("\\d+(?:\\.\\d+)?");
	}

	/**
	 * Called after a button press or a swipe changes the selection, with the new key and its
	 * value.
	 */
	public interface Listener
	{
		void onValueChanged(FMValueSelector view, String key, String value);
	}

	/**
	 * Builds one TextView per page straight from the dictionary, so the page count and texts
	 * always follow the current keys.
	 */
	class ViewPagerAdapter extends PagerAdapter
	{
		@Override
		public int getCount()
		{
			return mValues.getAllKeys().size();
		}

		@NonNull
		@Override
		public Object instantiateItem(@NonNull final ViewGroup container, final int position)
		{
			// Inflated without a parent and added to the container by hand, as ViewPager expects
			// instantiateItem to do.
			final TextView textView = (TextView) mInflater.inflate(R.layout.fm_value_selector_textview, null);

			String key = mValues.getAllKeys().get(position);
			textView.setText(mValues.objectForKey(key).getString());
			textView.setTextColor(mTextColor);
			if (mTextSize != 0)
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

			container.addView(textView);

			return textView;
		}

		@Override
		public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object)
		{
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(@NonNull View view, @NonNull Object object)
		{
			// The page object handed back by instantiateItem is the view itself, so identity is
			// enough.
			return view == object;
		}

		@Override
		public int getItemPosition(@NonNull Object object)
		{
			// Pages are rebuilt on every data change, so they never show outdated values.
			return POSITION_NONE;
		}
	}
}
