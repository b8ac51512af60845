/*
 * A FrameLayout that inflates a layout holding two overlaid icon views and a text view, reads its
 * styled attributes into fields, and pushes those fields onto the child views. Each constructor
 * inflates the layout and then reads attributes. onFinishInflate binds the children and does the
 * first apply. Configuration, size and measure callbacks, and the setters, apply the fields again.
 * Child references stay null until onFinishInflate, so every update method returns early before
 * then. A static typeface cache keyed by font file name is shared by all instances.
 */
package ca.bravarex.farhadlibrary.views;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import ca.bravarex.farhadlibrary.FMDictionary;
import ca.bravarex.farhadlibrary.FarhadLibrary;
import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.farhadlibrary.R;

import com.joanzapata.iconify.widget.IconTextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static ca.bravarex.farhadlibrary.L4A.CAP;
import static ca.bravarex.farhadlibrary.L4A.NO_NULL;
import static ca.bravarex.farhadlibrary.L4A.NSLOG_ERROR;

public class FMIconView extends FrameLayout {

    /**
     * Keyed by file name only, not full path, so fonts with the same name in different asset
     * folders share one entry. Failed lookups are stored as Typeface.DEFAULT, so a missing font is
     * searched for only once per process.
     */
    private static Map<String, Typeface> cachedFontMap = new HashMap<>();

    private LayoutInflater mInflater;
    /**
     * Also works as the readiness flag: the update methods check it and do nothing while it is
     * null.
     */
    private FrameLayout mFrameLayout;
    private IconTextView mIconView;
    private IconTextView mIconView2;
    private TextView mTextView;

    /**
     * Icon name without braces; updateValues_Icon wraps it in braces before handing it to the
     * IconTextView.
     */
    private String mIconString;
    private int mIconColor;
    /**
     * Pixel size; the drawn size is mIconSize * mIconSizeAdjust, for example 24px * 1.5 = 36px. A
     * value of 0 leaves the view's own text size untouched.
     */
    private float mIconSize;
    private float mIconSizeAdjust;
    /**
     * Pixel offsets applied as view translation, so they move the icon without changing layout.
     */
    private float mIconPosX;
    private float mIconPosY;
    /**
     * Drawn by mIconView2 on top of the first icon in the same frame, with its own color, size and
     * offsets.
     */
    private String mIconString2;
    private int mIconColor2;
    private float mIconSize2;
    private float mIconSizeAdjust2;
    private float mIconPosX2;
    private float mIconPosY2;
    private String mTextString;
    private int mTextColor;
    private float mTextSize;
    /**
     * Asset path or file name resolved through findFont; null keeps the text view's current
     * typeface.
     */
    private String mTextFontFamily;
    /**
     * Applied as the text view's FrameLayout gravity, not as text gravity inside the view.
     */
    private int mTextGravity;
    private int mTextStyle;
    private float mTextMarginLeft;
    private float mTextMarginRight;
    private float mTextMarginTop;
    private float mTextMarginBottom;
    private float mTextPaddingLeft;
    private float mTextPaddingRight;
    private float mTextPaddingTop;
    private float mTextPaddingBottom;
    /**
     * Defaults to transparent, so no shadow shows unless a color is set.
     */
    private int mTextShadowColor;
    private float mTextShadowOffsetX;
    private float mTextShadowOffsetY;
    private float mTextShadowRadius;

    public FMIconView(@NonNull Context context) {
        // Made in code: the attribute defaults apply, and no inflater will finish the inflation.
        this(context, null);
        // Binds the child views and applies the default values; without this call, every update
        // method would stay a no-op for a view built in code.
        onFinishInflate();
    }

    /**
     * Inflation path: the inflater calls onFinishInflate after this returns, which binds the
     * children and applies the attributes read here.
     */
    public FMIconView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
        initializeAttrs(context, attrs);
    }

    /**
     * defStyleAttr goes only to the superclass; initializeAttrs passes 0 for both style arguments,
     * so the fli attributes come only from the XML attrs and the theme.
     */
    public FMIconView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
        initializeAttrs(context, attrs);
    }

    private void initializeViews(Context context) {
        // In the layout editor preview, the library's Iconify setup is run here so the icon glyphs
        // can render.
        if (isInEditMode()) {
            FarhadLibrary.getInstance().InitIconify();
        }
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout's children directly to this FrameLayout.
        mInflater.inflate(R.layout.fm_iconview, this);
    }

    private void initializeAttrs(Context context, AttributeSet attrs) {
        // getDimension returns values already converted to pixels. Defaults are white colors,
        // adjust 1, centered gravity, normal style and a transparent shadow.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FMIconView, 0, 0);
        try {
            mIconString = typedArray.getString(R.styleable.FMIconView_fli_iconString);
            mIconColor = typedArray.getColor(R.styleable.FMIconView_fli_iconColor, Color.WHITE);
            mIconSize = typedArray.getDimension(R.styleable.FMIconView_fli_iconSize, 0F);
            mIconSizeAdjust = typedArray.getFloat(R.styleable.FMIconView_fli_iconSizeAdjust, 1F);
            mIconPosX = typedArray.getDimension(R.styleable.FMIconView_fli_iconPosX, 0F);
            mIconPosY = typedArray.getDimension(R.styleable.FMIconView_fli_iconPosY, 0F);
            mIconString2 = typedArray.getString(R.styleable.FMIconView_fli_iconString2);
            mIconColor2 = typedArray.getColor(R.styleable.FMIconView_fli_iconColor2, Color.WHITE);
            mIconSize2 = typedArray.getDimension(R.styleable.FMIconView_fli_iconSize2, 0F);
            mIconSizeAdjust2 = typedArray.getFloat(R.styleable.FMIconView_fli_iconSizeAdjust2, 1F);
            mIconPosX2 = typedArray.getDimension(R.styleable.FMIconView_fli_iconPosX2, 0F);
            mIconPosY2 = typedArray.getDimension(R.styleable.FMIconView_fli_iconPosY2, 0F);
            mTextString = typedArray.getString(R.styleable.FMIconView_fli_textString);
            mTextFontFamily = typedArray.getString(R.styleable.FMIconView_fli_textFont);
            mTextColor = typedArray.getColor(R.styleable.FMIconView_fli_textColor, Color.WHITE);
            mTextSize = typedArray.getDimension(R.styleable.FMIconView_fli_textSize, 0F);
            mTextGravity = typedArray.getInt(R.styleable.FMIconView_fli_textGravity, Gravity.CENTER);
            mTextStyle = typedArray.getInt(R.styleable.FMIconView_fli_textStyle, Typeface.NORMAL);
            mTextMarginLeft = typedArray.getDimension(R.styleable.FMIconView_fli_textMarginLeft, 0F);
            mTextMarginRight = typedArray.getDimension(R.styleable.FMIconView_fli_textMarginRight, 0F);
            mTextMarginTop = typedArray.getDimension(R.styleable.FMIconView_fli_textMarginTop, 0F);
            mTextMarginBottom = typedArray.getDimension(R.styleable.FMIconView_fli_textMarginBottom, 0F);
            mTextPaddingLeft = typedArray.getDimension(R.styleable.FMIconView_fli_textPaddingLeft, 0F);
            mTextPaddingRight = typedArray.getDimension(R.styleable.FMIconView_fli_textPaddingRight, 0F);
            mTextPaddingTop = typedArray.getDimension(R.styleable.FMIconView_fli_textPaddingTop, 0F);
            mTextPaddingBottom = typedArray.getDimension(R.styleable.FMIconView_fli_textPaddingBottom, 0F);
            mTextShadowColor = typedArray.getColor(R.styleable.FMIconView_fli_textShadowColor, Color.TRANSPARENT);
            mTextShadowOffsetX = typedArray.getDimension(R.styleable.FMIconView_fli_textShadowOffsetX, 0F);
            mTextShadowOffsetY = typedArray.getDimension(R.styleable.FMIconView_fli_textShadowOffsetY, 0F);
            mTextShadowRadius = typedArray.getDimension(R.styleable.FMIconView_fli_textShadowRadius, 0F);
        } finally {
            // Recycled in finally so the TypedArray is released even if a read throws.
            typedArray.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // If the layout lacks this id, mFrameLayout stays null and all later updates are skipped.
        mFrameLayout = findViewById(R.id.fm_iconview_frame_layout);
        mIconView = findViewById(R.id.fm_iconview_iconview);
        mIconView2 = findViewById(R.id.fm_iconview_iconview2);
        mTextView = findViewById(R.id.fm_iconview_textview);
        updateValues();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateValues();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateValues();
    }

    /**
     * Runs after every measure pass, so updateValues runs often and also pushes fresh layout
     * params onto the text view each time.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updateValues();
    }

    /**
     * Setting the primary icon also clears the second icon, so set mIconString2 after this call to
     * show both.
     */
    public void setmIconString(String mIconString) {
        this.mIconString = mIconString;
        this.mIconString2 = null;
        updateValues();
    }

    public void setmIconSize(float mIconSize) {
        this.mIconSize = mIconSize;
        updateValues();
    }

    public void setmIconSizeAdjust(float mIconSizeAdjust) {
        this.mIconSizeAdjust = mIconSizeAdjust;
        updateValues();
    }

    public void setmIconString2(String mIconString2) {
        this.mIconString2 = mIconString2;
        updateValues();
    }

    public void setmIconSize2(float mIconSize2) {
        this.mIconSize2 = mIconSize2;
        updateValues();
    }

    public void setmIconSizeAdjust2(float mIconSizeAdjust2) {
        this.mIconSizeAdjust2 = mIconSizeAdjust2;
        updateValues();
    }

    /**
     * Text setters refresh only the text view and leave the icons as they are.
     */
    public void setmTextString(String mTextString) {
        this.mTextString = mTextString;
        updateValues_Text();
    }

    public void setmTextSize(float mTextSize) {
        this.mTextSize = mTextSize;
        updateValues_Text();
    }

    public String getmIconString() {
        return this.mIconString;
    }
    public String getmIconString2() {
        return this.mIconString2;
    }

    /**
     * A string without '&' is used as a plain icon name and clears the second icon. With '&' it is
     * parsed as a query, and only keys that are present overwrite fields; the second icon is then
     * kept. For example, "iconString=x&iconPosX=4" sets the name to x and posX to DP2PX(4). A
     * single pair such as "iconString=x" has no '&', so the whole text becomes the icon name. A
     * null argument throws at contains.
     */
    public void setCombinedIcon(String combinedString) {
        if (!combinedString.contains("&")) {
            this.mIconString = combinedString;
            this.mIconString2 = null;
        } else {
            FMDictionary query = L4A.PARSE_QUERY(combinedString);
            if (!query.objectForKey("iconString").isNull()) {
                this.mIconString = query.objectForKey("iconString").getString();
            }
            if (!query.objectForKey("iconSize").isNull()) {
                // Sizes are taken as raw pixels, while the position keys below go through DP2PX.
                this.mIconSize = query.objectForKey("iconSize").getFloat();
            }
            if (!query.objectForKey("iconSizeAdjust").isNull()) {
                this.mIconSizeAdjust = query.objectForKey("iconSizeAdjust").getFloat();
            }
            if (!query.objectForKey("iconColor").isNull()) {
                // Color comes as an integer value from the parsed query.
                this.mIconColor = query.objectForKey("iconColor").getInteger();
            }
            if (!query.objectForKey("iconPosX").isNull()) {
                this.mIconPosX = L4A.DP2PX(query.objectForKey("iconPosX").getFloat());
            }
            if (!query.objectForKey("iconPosY").isNull()) {
                this.mIconPosY = L4A.DP2PX(query.objectForKey("iconPosY").getFloat());
            }

            if (!query.objectForKey("iconString2").isNull()) {
                this.mIconString2 = query.objectForKey("iconString2").getString();
            }
            if (!query.objectForKey("iconSize2").isNull()) {
                this.mIconSize2 = query.objectForKey("iconSize2").getFloat();
            }
            if (!query.objectForKey("iconSizeAdjust2").isNull()) {
                this.mIconSizeAdjust2 = query.objectForKey("iconSizeAdjust2").getFloat();
            }
            if (!query.objectForKey("iconColor2").isNull()) {
                this.mIconColor2 = query.objectForKey("iconColor2").getInteger();
            }
            if (!query.objectForKey("iconPosX2").isNull()) {
                this.mIconPosX2 = L4A.DP2PX(query.objectForKey("iconPosX2").getFloat());
            }
            if (!query.objectForKey("iconPosY2").isNull()) {
                this.mIconPosY2 = L4A.DP2PX(query.objectForKey("iconPosY2").getFloat());
            }

        }

        updateValues();
    }

    /**
     * Text is configured before icons; both share the same readiness guard.
     */
    private void updateValues() {
        if (mFrameLayout == null) return; //Views are not ready yet.

        updateValues_Text(); //Configure the TextView Attrs.
        updateValues_Icon(); //Configure the IconView Attrs.

    }

    private void updateValues_Icon() {
        if (mFrameLayout == null) return; //Views are not ready yet.

        // Null or empty hides the icon with GONE, so it takes no space in layout.
        if ((mIconString == null) || (mIconString.equals(""))) {
            mIconView.setVisibility(GONE);
        } else {
            // The braces form the markup that IconTextView replaces with the named glyph.
            mIconView.setText("{" + mIconString + "}");
            mIconView.setTextColor(mIconColor);
            // Size is set only when it is positive; setting it back to 0 keeps the last size that
            // was applied.
            if (this.mIconSize > 0) mIconView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mIconSize * mIconSizeAdjust);
            mIconView.setVisibility(VISIBLE);
            mIconView.setTranslationX(mIconPosX);
            mIconView.setTranslationY(mIconPosY);
        }

        // Same rules as the first icon, using the second set of fields.
        if ((mIconString2 == null) || (mIconString2.equals(""))) {
            mIconView2.setVisibility(GONE);
        } else {
            mIconView2.setText("{" + mIconString2 + "}");
            mIconView2.setTextColor(mIconColor2);
            if (this.mIconSize2 > 0) mIconView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, mIconSize2 * mIconSizeAdjust2);
            mIconView2.setVisibility(VISIBLE);
            mIconView2.setTranslationX(mIconPosX2);
            mIconView2.setTranslationY(mIconPosY2);
        }

    }

    private void updateValues_Text() {
        if (mFrameLayout == null) return; //Views are not ready yet.

        // Null or empty text hides the view, and none of its styling below is applied.
        if ((mTextString == null) || (mTextString.equals(""))) {
            mTextView.setVisibility(GONE);
        } else {
            mTextView.setText(NO_NULL(mTextString, ""));

            mTextView.setTextColor(mTextColor);
            if (this.mTextSize > 0) mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);

            mTextView.setVisibility(VISIBLE);

            // The shadow radius goes through CAP with bounds 0 and 25 before use; the offsets and
            // color are passed unchanged.
            mTextView.setShadowLayer(
                    CAP(mTextShadowRadius, 0F, 25F),
                    mTextShadowOffsetX,
                    mTextShadowOffsetY,
                    mTextShadowColor
            );

            // The cast relies on the text view sitting directly in a FrameLayout. Margins are
            // truncated to int, for example 10.7px becomes 10.
            FrameLayout.LayoutParams layoutParams = (LayoutParams)mTextView.getLayoutParams();
            layoutParams.setMargins((int)mTextMarginLeft, (int)mTextMarginTop, (int)mTextMarginRight, (int)mTextMarginBottom);
            layoutParams.gravity = mTextGravity;
            mTextView.setLayoutParams(layoutParams);

            mTextView.setPadding((int)mTextPaddingLeft, (int)mTextPaddingTop, (int)mTextPaddingRight, (int)mTextPaddingBottom);

            // findFont falls back to Typeface.DEFAULT rather than null, so a font that can't be
            // found replaces the current typeface with the default.
            if (mTextFontFamily != null) {
                Typeface typeface = findFont(getContext(), mTextFontFamily, null);
                if (typeface != null) {
                    mTextView.setTypeface(typeface);
                }
            }

            // The style is applied on top of whatever typeface is now set, so bold or italic works
            // with a custom font too.
            Typeface tf = mTextView.getTypeface();
            mTextView.setTypeface(tf, mTextStyle);
        }

    }

    /**
     * Lookup order is the cache by file name, then the asset root, fonts/ and iconfonts/, then
     * defaultFont in the root. If none match, DEFAULT is cached. For example, "fonts/Roboto.ttf"
     * gives the name Roboto.ttf; the root check fails, fonts/ matches, and the typeface is cached
     * as Roboto.ttf.
     */
    private static Typeface findFont(Context context, String fontPath, String defaultFont) {
        // A null path returns DEFAULT without touching the cache.
        if (fontPath == null) {
            return Typeface.DEFAULT;
        }
        String fontFileName = new File(fontPath).getName();

        String defaultFontPath = "";
        if (!TextUtils.isEmpty(defaultFont)) {
            defaultFontPath = new File(defaultFont).getName();
        }

        if (cachedFontMap.containsKey(fontFileName)) {
            return cachedFontMap.get(fontFileName);
        } else {
            try {
                AssetManager am = context.getResources().getAssets();
                // The root listing holds bare names, so it is compared with the full fontPath. A
                // path containing a folder never matches here.
                if (Arrays.asList(am.list("")).contains(fontPath)) {
                    // font file in the assets root
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), fontFileName);
                    cachedFontMap.put(fontFileName, typeface);
                    return typeface;
                }

                if (Arrays.asList(am.list("fonts")).contains(fontFileName)) {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                            String.format("fonts/%s", fontFileName));
                    cachedFontMap.put(fontFileName, typeface);
                    return typeface;
                }

                if (Arrays.asList(am.list("iconfonts")).contains(fontFileName)) {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(),
                            String.format("iconfonts/%s", fontFileName));
                    cachedFontMap.put(fontFileName, typeface);
                    return typeface;
                }

                // updateValues_Text passes null for defaultFont, so this branch is skipped for
                // that caller.
                if (!TextUtils.isEmpty(defaultFont) &&
                        Arrays.asList(am.list("")).contains(defaultFont)) {
                    Typeface typeface = Typeface.createFromAsset(context.getAssets(), defaultFont);
                    // Cached under the default font's name, not the requested one, so a later
                    // request for fontFileName misses the cache and repeats the search.
                    cachedFontMap.put(defaultFontPath, typeface);
                    return typeface;
                }

                // Throwing sends not-found to the same catch that handles I/O errors from
                // AssetManager.list.
                throw new Exception("Font not Found");
            } catch (Exception e) {
                NSLOG_ERROR(String.format("Unable to find %s font. Using Typeface.DEFAULT instead.", fontFileName));
                // The cache is static, so DEFAULT stands for this name in every instance for the
                // rest of the process, even if the asset appears later.
                cachedFontMap.put(fontFileName, Typeface.DEFAULT);
                return Typeface.DEFAULT;
            }
        }
    }

}
