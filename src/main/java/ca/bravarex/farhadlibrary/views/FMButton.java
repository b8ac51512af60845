/*
 * A compound button that inflates a layout holding a text view and an Iconify icon view inside a
 * linear layout, reads its styled XML attributes into fields, and copies those fields onto the
 * child views. Setters and lifecycle callbacks change fields and then call updateValues, which
 * does nothing until onFinishInflate has looked up the child views and stores them in fields. That
 * makes the order of steps matter: inflate, read attributes, find children, then apply. Clicks can
 * be throttled so that a second click inside the library-wide delay window is dropped.
 */
package ca.bravarex.farhadlibrary.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FarhadLibrary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.R;

import com.joanzapata.iconify.widget.IconTextView;

public class FMButton extends FrameLayout
{
    public static final String TAG = "FMButton";
    /////// Views ///////// {
    ///// Global Views //// {
    private FrameLayout mFrameLayout;
    /**
     * Holds the text and icon views; its orientation and child order come from mArrangement.
     */
    private LinearLayout mLinearLayout;
    private TextView mTextView;
    private IconTextView mIconView;
    // }
    // }
    ///// Global ///////// {
    private LayoutInflater mInflater;
    /**
     * Gravity of the inner linear layout within this frame, applied in updateValues_General.
     */
    private int mGravity;
    /**
     * Either a pixel size or a layout constant such as WRAP_CONTENT (-2), stored as float and cast
     * back to int when applied.
     */
    private float mInnerLayoutWidth;
    private float mInnerLayoutHeight;
    /**
     * Selects orientation and child order: 0 and 1 are horizontal, 2 and 3 vertical; any other
     * value leaves the current order untouched.
     */
    private int mArrangement;
    /**
     * Mirrors the enabled state so getStateColor can dim colors and updateValues_General can
     * reapply it.
     */
    private boolean mEnabled;
    // }
    ///// Text /////////// {
    private String mTextString;
    private int mTextColor;
    /**
     * When non-null this takes precedence over mTextColor, and the disabled dimming in
     * getStateColor is not used.
     */
    private ColorStateList mTextColorStateList;
    private String mTextFontFamily;
    /**
     * Pixels; zero or less keeps whatever size the inflated layout gave the text view.
     */
    private float mTextSize;
    private int mTextStyle;
    private int mTextGravity;
    private float mTextMarginLeft;
    private float mTextMarginRight;
    private float mTextMarginTop;
    private float mTextMarginBottom;
    private float mTextPaddingLeft;
    private float mTextPaddingRight;
    private float mTextPaddingTop;
    private float mTextPaddingBottom;
    private int mTextShadowColor;
    private float mTextShadowOffsetX;
    private float mTextShadowOffsetY;
    private float mTextShadowRadius;
    // }
    ///// Icon /////////// {
    private String mIconString;
    private int mIconColor;
    private ColorStateList mIconColorStateList;
    private float mIconSize;
    /**
     * Multiplier on mIconSize, defaulting to 1, so 20px with 1.5 gives a 30px icon.
     */
    private float mIconSizeAdjust;
    private int mIconGravity;
    private float mIconMarginLeft;
    private float mIconMarginRight;
    private float mIconMarginTop;
    private float mIconMarginBottom;
    private float mIconPaddingLeft;
    private float mIconPaddingRight;
    private float mIconPaddingTop;
    private float mIconPaddingBottom;
    private int mIconShadowColor;
    private float mIconShadowOffsetX;
    private float mIconShadowOffsetY;
    private float mIconShadowRadius;
    // }
////////////////Other
    private long mLastClickStamp = 0;
    private boolean mDelayBetweenClicks = true;
////////////Initializers
    public FMButton(Context context)
    {
        // Made in code: the attribute defaults apply, and no inflater will finish the inflation.
        this(context, null);
        onFinishInflate();
    }

    public FMButton(Context context, @Nullable AttributeSet attrs)
    {
        // The children are inflated before the attributes are read; any updateValues reached
        // meanwhile returns early because mFrameLayout is still null.
        super(context, attrs);
        initializeViews(context);
        initializeAttrs(context, attrs);
    }

    public FMButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
        initializeAttrs(context, attrs);
    }

    private void initializeViews(Context context)
    {
        // Only in the IDE layout preview does the button set up Iconify itself.
        if(isInEditMode())
            FarhadLibrary.getInstance().InitIconify();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's views directly under this FrameLayout.
        mInflater.inflate(R.layout.fm_button, this);
    }

    private void initializeAttrs(Context context, AttributeSet attrs)
    {
        // Missing attributes fall back to the defaults given in each call below, e.g. centered
        // gravity, white colors, transparent shadows and zero margins.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FMButton, 0, 0);
        try
        {
            mGravity = a.getInt(R.styleable.FMButton_flb_gravity, Gravity.CENTER);
            mArrangement  = a.getInt(R.styleable.FMButton_flb_arrangement, 0);
            mEnabled = a.getBoolean(R.styleable.FMButton_android_enabled, true);
            // getLayoutDimension accepts either a size or match_parent/wrap_content, returning the
            // constant's negative value for the latter.
            mInnerLayoutWidth = a.getLayoutDimension(R.styleable.FMButton_flb_innerLayoutWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            mInnerLayoutHeight = a.getLayoutDimension(R.styleable.FMButton_flb_innerLayoutHeight, ViewGroup.LayoutParams.WRAP_CONTENT);
            mTextString = a.getString(R.styleable.FMButton_flb_textString);
            mTextFontFamily = a.getString(R.styleable.FMButton_fontFamily);
            mTextColor = a.getColor(R.styleable.FMButton_flb_textColor, Color.WHITE);
            mTextColorStateList = a.getColorStateList(R.styleable.FMButton_flb_textColorStateList);
            mTextSize = a.getDimension(R.styleable.FMButton_flb_textSize, 0);
            mTextGravity = a.getInt(R.styleable.FMButton_flb_textGravity, Gravity.CENTER);
            mTextStyle = a.getInt(R.styleable.FMButton_flb_textStyle, Typeface.NORMAL);
            mTextMarginLeft = a.getDimension(R.styleable.FMButton_flb_textMarginLeft, 0);
            mTextMarginRight = a.getDimension(R.styleable.FMButton_flb_textMarginRight, 0);
            mTextMarginTop = a.getDimension(R.styleable.FMButton_flb_textMarginTop, 0);
            mTextMarginBottom = a.getDimension(R.styleable.FMButton_flb_textMarginBottom, 0);
            mTextPaddingLeft = a.getDimension(R.styleable.FMButton_flb_textPaddingLeft, 0);
            mTextPaddingRight = a.getDimension(R.styleable.FMButton_flb_textPaddingRight, 0);
            mTextPaddingTop = a.getDimension(R.styleable.FMButton_flb_textPaddingTop, 0);
            mTextPaddingBottom = a.getDimension(R.styleable.FMButton_flb_textPaddingBottom, 0);
            mTextShadowColor = a.getColor(R.styleable.FMButton_flb_textShadowColor, Color.TRANSPARENT);
            mTextShadowOffsetX = a.getDimension(R.styleable.FMButton_flb_textShadowOffsetX, 0);
            mTextShadowOffsetY = a.getDimension(R.styleable.FMButton_flb_textShadowOffsetY, 0);
            mTextShadowRadius = a.getDimension(R.styleable.FMButton_flb_textShadowRadius, 0);
            mIconString = a.getString(R.styleable.FMButton_flb_iconString);
            mIconColor = a.getColor(R.styleable.FMButton_flb_iconColor, Color.WHITE);
            mIconColorStateList = a.getColorStateList(R.styleable.FMButton_flb_iconColorStateList);
            mIconSize = a.getDimension(R.styleable.FMButton_flb_iconSize, 0);
            mIconSizeAdjust = a.getFloat(R.styleable.FMButton_flb_iconSizeAdjust, 1);
            mIconGravity = a.getInt(R.styleable.FMButton_flb_iconGravity, Gravity.CENTER);
            mIconMarginLeft = a.getDimension(R.styleable.FMButton_flb_iconMarginLeft, 0);
            mIconMarginRight = a.getDimension(R.styleable.FMButton_flb_iconMarginRight, 0);
            mIconMarginTop = a.getDimension(R.styleable.FMButton_flb_iconMarginTop, 0);
            mIconMarginBottom = a.getDimension(R.styleable.FMButton_flb_iconMarginBottom, 0);
            mIconPaddingLeft = a.getDimension(R.styleable.FMButton_flb_iconPaddingLeft, 0);
            mIconPaddingRight = a.getDimension(R.styleable.FMButton_flb_iconPaddingRight, 0);
            mIconPaddingTop = a.getDimension(R.styleable.FMButton_flb_iconPaddingTop, 0);
            mIconPaddingBottom = a.getDimension(R.styleable.FMButton_flb_iconPaddingBottom, 0);
            mIconShadowColor = a.getColor(R.styleable.FMButton_flb_iconShadowColor, Color.TRANSPARENT);
            mIconShadowOffsetX = a.getDimension(R.styleable.FMButton_flb_iconShadowOffsetX, 0);
            mIconShadowOffsetY = a.getDimension(R.styleable.FMButton_flb_iconShadowOffsetY, 0);
            mIconShadowRadius = a.getDimension(R.styleable.FMButton_flb_iconShadowRadius, 0);
        }finally
        {
            // Recycled in finally so the TypedArray is returned even if a lookup throws.
            a.recycle();
        }
    }

///////////////////Lifecycle

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Assigning mFrameLayout here is what lets updateValues run from now on.
        mFrameLayout = findViewById(R.id.fm_buton_frame_layout);
        mLinearLayout = findViewById(R.id.fm_buton_linear_layout);
        mTextView = findViewById(R.id.fm_button_text_view);
        mIconView = findViewById(R.id.fm_button_icon_view);
        // First point where attribute values reach the child views.
        updateValues();
    }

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
        // Runs after the measure pass; changes it makes trigger another layout request rather than
        // altering this measurement.
        updateValues();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Stored before updateValues so the colors are recomputed for the new state.
        mEnabled = enabled;
        updateValues();
    }

    @Override
    public boolean performClick()
    {
        if(mDelayBetweenClicks)
        {
            // A click is dropped when the last accepted one is newer than now minus the delay;
            // with a 500 ms delay, a last click at 10000 and now 10300, 10000 > 9800 so it returns
            // false.
            if(mLastClickStamp > L4A.UNIX_TIMESTAMP_MS() - FarhadLibrary.getInstance().getDoubleClickDelay())
                return false;
            // Only accepted clicks update the stamp, so rapid tapping cannot keep extending the
            // blocked window.
            mLastClickStamp = L4A.UNIX_TIMESTAMP_MS();
        }
        // The sound setting is read from the library on each click, so a change there applies to
        // the next click.
        setSoundEffectsEnabled(FarhadLibrary.getInstance().getSoundEffectsEnabled());
        return super.performClick();
    }

///////////////////Setters

    public void setIconString(String iconString)
    {
        this.mIconString = iconString;
        updateValues();
    }

    public void setTextString(String textString)
    {
        this.mTextString = textString;
        updateValues();
    }

    public void setIconColor(int iconColor)
    {
        // An unchanged color skips the refresh; a set state list still overrides this color in
        // updateValues_Icon.
        if(iconColor != mIconColor)
        {
            this.mIconColor = iconColor;
            updateValues();
        }
    }

    public void setTextColor(int textColor)
    {
        if(textColor != mTextColor)
        {
            this.mTextColor = textColor;
            updateValues();
        }
    }

    public void setDelayBetweenClicks(boolean delayBetweenClicks)
    {
        mDelayBetweenClicks = delayBetweenClicks;
    }

//////////////Update Values

    private void updateValues()
    {
        // Skips work before the child views are found and during a layout pass, since
        // setLayoutParams below requests a new layout.
        if(mFrameLayout == null || isInLayout())
            return;
        updateValues_Text();
        updateValues_Icon();
        updateValues_General();
    }

    private void updateValues_Text()
    {
        // A null or empty string hides the text view with GONE, so it takes no space next to the
        // icon.
        if(mTextString != null && !mTextString.equals(""))
        {
            mTextView.setText(L4A.NO_NULL(mTextString, ""));
            if(mTextColorStateList != null)
                mTextView.setTextColor(mTextColorStateList);
            else
                mTextView.setTextColor(getStateColor(mTextColor));
            if(mTextSize > 0)
                mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
            mTextView.setVisibility(View.VISIBLE);
            // The radius passes through L4A.CAP with bounds 0 and 25 before use.
            mTextView.setShadowLayer(L4A.CAP(mTextShadowRadius, 0, 25), mTextShadowOffsetX, mTextShadowOffsetY, mTextShadowColor);
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)mTextView.getLayoutParams();
            // Dimensions are truncated to whole pixels, so 3.7px becomes 3.
            lParams.setMargins((int)mTextMarginLeft, (int)mTextMarginTop, (int)mTextMarginRight, (int)mTextMarginBottom);
            lParams.gravity = mTextGravity;
            mTextView.setLayoutParams(lParams);
            mTextView.setPadding((int)mTextPaddingLeft, (int)mTextPaddingTop, (int)mTextPaddingRight, (int)mTextPaddingBottom);
            if(mTextFontFamily != null)
            {
                // When the font cannot be found the current typeface stays and only the style
                // below is applied.
                Typeface tf = FarhadLibrary.findFont(getContext(), mTextFontFamily, null);
                if(tf != null)
                    mTextView.setTypeface(tf);
            }
            Typeface tf = mTextView.getTypeface();
            // The style is applied to whichever typeface is now set, so fontFamily and textStyle
            // combine.
            mTextView.setTypeface(tf, mTextStyle);
        }
        else
        {
            mTextView.setVisibility(View.GONE);
        }
    }

    private void updateValues_Icon()
    {
        if(mIconString != null && !mIconString.equals(""))
        {
            // Wrapping the name in braces forms the icon token that IconTextView replaces with a
            // glyph.
            mIconView.setText("{" + mIconString + "}");
            if(mIconColorStateList != null)
                mIconView.setTextColor(mIconColorStateList);
            else
                mIconView.setTextColor(getStateColor(mIconColor));
            if(mIconSize > 0)
                mIconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mIconSize * mIconSizeAdjust);
            mIconView.setVisibility(View.VISIBLE);
            mIconView.setShadowLayer(L4A.CAP(mIconShadowRadius, 0, 25), mIconShadowOffsetX, mIconShadowOffsetY, mIconShadowColor);
            LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)mIconView.getLayoutParams();
            lParams.setMargins((int)mIconMarginLeft, (int)mIconMarginTop, (int)mIconMarginRight, (int)mIconMarginBottom);
            lParams.gravity = mIconGravity;
            mIconView.setLayoutParams(lParams);
            mIconView.setPadding((int)mIconPaddingLeft, (int)mIconPaddingTop, (int)mIconPaddingRight, (int)mIconPaddingBottom);
        }
        else
        {
            mIconView.setVisibility(View.GONE);
        }
    }

    private void updateValues_General()
    {
        // Requires the inflated linear layout to sit directly inside a FrameLayout, or this cast
        // fails.
        FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams)mLinearLayout.getLayoutParams();
        lParams.gravity = mGravity;
        lParams.width = (int)mInnerLayoutWidth;
        lParams.height = (int)mInnerLayoutHeight;
        mLinearLayout.setLayoutParams(lParams);
        // bringChildToFront moves the given child to the end of the row/column
        switch (mArrangement)
        {
            case 0:
                mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                // With text moved last, case 0 shows icon then text; case 1 shows text then icon;
                // case 2 puts the icon above the text; case 3 puts the text above the icon.
                mLinearLayout.bringChildToFront(mTextView);
                break;

            case 1:
                mLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
                mLinearLayout.bringChildToFront(mIconView);
                break;
            case 2:
                mLinearLayout.setOrientation(LinearLayout.VERTICAL);
                mLinearLayout.bringChildToFront(mTextView);
                break;
            case 3:
                mLinearLayout.setOrientation(LinearLayout.VERTICAL);
                mLinearLayout.bringChildToFront(mIconView);
                break;
        }
        // Calls the superclass directly because the overridden setEnabled would call updateValues
        // again.
        super.setEnabled(mEnabled);
    }

    /**
     * With the button disabled, 0xFFFF0000 becomes 0x40FF0000: same red, lower alpha.
     */
    private int getStateColor(@ColorInt int color)
    {
        if(mEnabled)
            return color;
        // disabled: keep the RGB part, use a fixed low alpha
        return (color & 0x00FFFFFF) | 0x40000000;
    }
}
