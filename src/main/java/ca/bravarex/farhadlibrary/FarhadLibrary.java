/*
 * Holds the process-wide Application and library settings in one singleton configured by fluent
 * calls. InitWithApplication must run before anything that needs getApplicationContext,
 * FMNotification included. It also hooks the process lifecycle to post foreground and background
 * notifications. The class keeps a stack of open modal fragments and a static font cache filled by
 * findFont from assets and font resources.
 */
package ca.bravarex.farhadlibrary;

import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.arch.lifecycle.ProcessLifecycleOwner;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;

import ca.bravarex.farhadlibrary.fonticon.FAFontModule6;
import ca.bravarex.farhadlibrary.fonticon.FAFontModule7;
import ca.bravarex.farhadlibrary.navigation.FMModalFragment;

import com.cloudrail.si.CloudRail;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.EntypoModule;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.IoniconsModule;
import com.joanzapata.iconify.fonts.MaterialCommunityModule;
import com.joanzapata.iconify.fonts.MaterialModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FarhadLibrary {
    // Instantiate FarhadLibrary
    private static final FarhadLibrary ourInstance = new FarhadLibrary();
    public static FarhadLibrary getInstance() {
        return ourInstance;
    }

    // Properties
    private static Map<String, Typeface> cachedFontMap = new HashMap<>();
    private Application mApplication;
    private boolean isIconifyInitialized = false;
    private String mInAppPurchasePublicKey;
    private boolean mSoundEffectsEnabled = true;
    /**
     * Milliseconds; nothing here changes it, so it stays 500.
     */
    private long mDoubleClickDelay = 500;
    /**
     * Used as a stack: the last element is the top modal fragment.
     */
    private ArrayList<FMModalFragment> mModalFragments = new ArrayList<>();

    // Instantiation
    private FarhadLibrary() {
        // Prevent the object from being instantiated
    }

    /**
     * mApplication is set before SetupLifeCycle because the lifecycle posts need
     * getApplicationContext. Each call adds another lifecycle observer.
     */
    public FarhadLibrary InitWithApplication(Application application)
    {
        // Setup variables
        mApplication = application;

        // Setup life cycle event
        SetupLifeCycle();

        // Init Iconify
        InitIconify();

        // Return this object
        return  ourInstance;
    }

    /**
     * A null key leaves CloudRail untouched.
     */
    public FarhadLibrary WithCloudRail(String key) {
        if (key != null)
            CloudRail.setAppKey(key);
        return  ourInstance;
    }

    /**
     * The decrypted key is stored as returned and read back by getInAppPurchasePublicKey.
     */
    public FarhadLibrary WithInAppPurchasePublicKeyEncoded2049(String keyEncoded) {

        // Save the key
        this.mInAppPurchasePublicKey = new FMCrypt().decryptFM2049(keyEncoded);

        // Make it fluent
        return ourInstance;
    }

    /**
     * The flag keeps the icon modules from being handed to Iconify more than once.
     */
    public FarhadLibrary InitIconify() {
        // Already initialized: nothing to do
        if (isIconifyInitialized)
            return ourInstance;

        // Set up Iconify
        isIconifyInitialized = true;
        Iconify.with(new FontAwesomeModule())
                .with(new MaterialModule())
                .with(new MaterialCommunityModule())
                .with(new IoniconsModule())
                .with(new EntypoModule())
                .with(new FAFontModule6())
                .with(new FAFontModule7());

        // Return ourInstance
        return ourInstance;
    }

    public Application getApplication()
    { return  mApplication; }

    /**
     * mApplication is null until InitWithApplication has run.
     */
    public Context getApplicationContext()
    { return  mApplication.getApplicationContext(); }

    private void SetupLifeCycle() {
        // ProcessLifecycleOwner reports ON_START when the app's first activity starts and ON_STOP
        // after its last one stops.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(new LifecycleObserver() {
            @OnLifecycleEvent(Lifecycle.Event.ON_START)
            public void onMoveToForeground() {
                FMNotification.getInstance().post(L4A.FM_APPLICATION_COMES_IN_NOTIFICATION);
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
            public void onMoveToBackground() {
                FMNotification.getInstance().post(L4A.FM_APPLICATION_GOES_OUT_NOTIFICATION);
            }
        });
    }

    public void setSoundEffectsEnabled(boolean soundEffectsEnabled) {
        mSoundEffectsEnabled = soundEffectsEnabled;
    }

    public boolean getSoundEffectsEnabled() {
        return mSoundEffectsEnabled;
    }

    public long getDoubleClickDelay() {
        return mDoubleClickDelay;
    }

    // Stack of modal fragments
    public void addModalFragment(FMModalFragment modalFragment) {
        synchronized (mModalFragments) {
            mModalFragments.add(modalFragment);
        }
    }

    public FMModalFragment getLastModalFragment() {
        synchronized (mModalFragments) {
            if (mModalFragments.size() == 0)
                return null;
            else
                return mModalFragments.get(mModalFragments.size()-1);
        }
    }
    /**
     * The removal runs on a background thread after a 100 ms wait, so getLastModalFragment() still
     * returns the old top during that time; the list is locked because that thread changes it.
     */
    public void removeLastModalFragment() {
        // Quick exit when empty; the background thread checks the size again under the lock.
        if (mModalFragments.size() < 1)
            return;
        L4A.RUN_ON_BACKGROUND(new Runnable() {
            @Override
            public void run() {
                L4A.THREAD_WAIT(100);
                synchronized (mModalFragments) {
                    // An earlier removal may have emptied the list in the meantime.
                    if (mModalFragments.size() > 0)
                        mModalFragments.remove(mModalFragments.size()-1);
                }
            }
        });

    }

    public String getInAppPurchasePublicKey() {
        return  mInAppPurchasePublicKey;
    }

    /**
     * Example: "Roboto.ttf" gives resourceName "Roboto"; it is searched in the assets root,
     * "fonts/", "iconfonts/", the alternate path, then font resources, and the first match is
     * cached.
     */
    public static Typeface findFont(Context context, String filePath, String alterFilePath) {
        if (filePath == null)
            return Typeface.DEFAULT;

        // Find the name of the font
        String name = new File(filePath).getName();
        String alterName = "";
        if (!TextUtils.isEmpty(alterFilePath)) alterName = new File(alterFilePath).getName();

        // Remove .ttf, if present, for the resource lookup
        String resourceName = name;
        if (name.endsWith(".ttf"))
            resourceName = name.substring(0, name.length()-(".ttf").length() );

        // Return Cached Font if we had this font before
        if (cachedFontMap.containsKey(name) == true)
            return cachedFontMap.get(name);

        // Look the font up in the assets first, then in the font resources
        try {
            AssetManager assetManager = context.getResources().getAssets();

            // A match here loads the bare file name, which equals filePath only when filePath has
            // no directory part.
            if (Arrays.asList(assetManager.list("")).contains(filePath)) {
                Typeface fontFile = Typeface.createFromAsset(context.getAssets(), name);
                cachedFontMap.put(name, fontFile);
                return fontFile;
            }

            if (Arrays.asList(assetManager.list("fonts")).contains(name)) {
                Typeface fontFile = Typeface.createFromAsset(context.getAssets(),
                        String.format("fonts/%s", name));
                cachedFontMap.put(name, fontFile);
                return fontFile;
            }

            if (Arrays.asList(assetManager.list("iconfonts")).contains(name)) {
                Typeface fontFile = Typeface.createFromAsset(context.getAssets(),
                        String.format("iconfonts/%s", name));
                cachedFontMap.put(name, fontFile);
                return fontFile;
            }

            if (!TextUtils.isEmpty(alterFilePath))
                if (Arrays.asList(assetManager.list("")).contains(alterFilePath)) {
                    Typeface fontFile = Typeface.createFromAsset(context.getAssets(), alterFilePath);
                    // This typeface is cached under the alternate file's name, not under name.
                    cachedFontMap.put(alterName, fontFile);
                    return fontFile;
                }

            // getIdentifier returns 0 when no font resource has that name.
            int fontId = context.getResources().getIdentifier(resourceName, "font",
                    context.getPackageName());

            if (fontId == 0)  // Did not find a font from this name
                throw new Exception("Font not Found");
            else {
                Typeface fontFile =  ResourcesCompat.getFont(context, fontId);
                cachedFontMap.put(name, fontFile);
                return fontFile;
            }
        } catch (Exception ex) {
            // Reached on a missing font or a failed asset listing; caching DEFAULT makes later
            // calls for this name return it at once.
            Log.e("Font System", String.format("Unable to find %s font. Using Typeface.DEFAULT instead.", name));
            cachedFontMap.put(name, Typeface.DEFAULT);
            return Typeface.DEFAULT;
        }
    }
}
