/*
 * Static helpers shared across the library: logging to both Crashlytics and logcat, posting work
 * to the main looper or a new thread, null and empty defaults, px/dp/sp conversion from the system
 * display metrics, clamping, moving coordinates between views, random values, resizing views
 * through their layout params, and parsing query strings into an FMDictionary. The logging methods
 * share one locked date formatter for the tag. They use a fixed stack depth to name the caller, so
 * they must be called directly from the code being logged. The class also holds the notification
 * names posted and observed elsewhere, such as the purchase name FMBilling posts.
 */
package ca.bravarex.farhadlibrary;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.google.common.base.Splitter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;

public class L4A {
  
  /**
   * Sends the message to Crashlytics, then to logcat at info level, tagged with the current time
   * and prefixed "[Class:method][threadId]". Any exception from either is swallowed, so logging
   * never throws into the caller.
   */
  public static void NSLOG(String message) {
    try {
      Crashlytics.log(message);
      Log.i(LOG_TIME(), "[" + getCaller() + "][" + android.os.Process.myTid() + "] " + message);
    }
    catch(Exception e) {}
  }

  /**
   * Same as NSLOG but at error level in logcat; Crashlytics receives the message the same way.
   */
  public static void NSLOG_ERROR(String message) {
    try {
      Crashlytics.log(message);
      Log.e(LOG_TIME(), "[" + getCaller() + "][" + android.os.Process.myTid() + "] " + message);
    }
    catch(Exception e) {}
  }

  // SimpleDateFormat is not thread safe, and the log is written from several threads.
  private static String LOG_TIME() {
    synchronized (mLogFormatter) {
      return mLogFormatter.format(new Date());
    }
  }

  /**
   * A new Handler is made on each call, and the runnable is always queued, so it runs later even
   * when called from the main thread.
   */
  public static void RUN_ON_UI(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  /**
   * The delay is in milliseconds, and the runnable runs on the main thread.
   */
  public static void RUN_WITH_DELAY(long delay, Runnable runnable) {
    new Handler(Looper.getMainLooper()).postDelayed(runnable, delay);
  }

  /**
   * Blocks the calling thread and ignores interrupts, so calling it on the main thread freezes the
   * UI for that long.
   */
  public static void THREAD_WAIT(long milliseconds) {
    SystemClock.sleep(milliseconds);
  }

  /**
   * Starts a fresh thread for every call, with no pooling or reuse.
   */
  public static void RUN_ON_BACKGROUND(Runnable runnable) {
    (new Thread(runnable)).start();
  }

  /**
   * Only null and "" fall back to the alternative; whitespace such as " " is returned unchanged.
   */
  public static String NO_EMPTY(String original, String alternative) {
    try {
      if(original == null || original.equals(""))
        return alternative;
    }
    catch(Exception e) {
      return alternative;
    }

    return original;
  }
  
  public static Long NO_NULL(Long original, Long alternative) {
    return (original == null) ? alternative : original;
  }

  public static String NO_NULL(String original, String alternative) {
    return (original == null) ? alternative : original;
  }

  /**
   * The cast truncates toward zero. At density 2.75, 100 px gives 36 dp, since 36.36 drops to 36.
   * System resources are used, not an activity's.
   */
  public static int PX2DP(int px) {
    return (int)(px / Resources.getSystem().getDisplayMetrics().density);
  }

  /**
   * Truncates as well: at density 2.75, 10 dp gives 27 px, from 27.5.
   */
  public static int DP2PX(int dp) {
    return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
  }

  public static int DP2PX(double dp) {
    return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
  }

  /**
   * applyDimension includes the user's font scale, and the result is truncated to int.
   */
  public static int SP2PX(float sp) {
    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
  }

  /**
   * Rounds instead of truncating: with scaledDensity 3.0, 100 px gives 33.
   */
  public static int PX2SP(float px) {
    return Math.round(px / Resources.getSystem().getDisplayMetrics().scaledDensity);
  }

  /**
   * Clamps to [lo, hi]. If lo > hi the result is always lo, because max is applied last: CAP(5,
   * 10, 0) gives min(5,0)=0, then max(0,10)=10.
   */
  public static double CAP(double value, double lo, double hi) {
    return Math.max(Math.min(value, hi), lo);
  }

  public static float CAP(float value, float lo, float hi) {
    return Math.max(Math.min(value, hi), lo);
  }

  public static int CAP(int value, int lo, int hi) {
    return Math.max(Math.min(value, hi), lo);
  }

  public static long CAP(long value, long lo, long hi) {
    return Math.max(Math.min(value, hi), lo);
  }  

  /**
   * Moves a point from old_root's coordinates into new_root's by adding the gap between their
   * screen positions. With old at (100,200), new at (40,50) and point (10,10), the result is
   * (70,160). Both views should be attached and laid out.
   */
  public static Point CONVERT_POINT(Point point, View old_root, View new_root) {
    int[] old_root_location = new int[2];
    int[] new_root_location = new int[2];

    old_root.getLocationOnScreen(old_root_location);
    new_root.getLocationOnScreen(new_root_location);

    int new_x = old_root_location[0] - new_root_location[0];
    int new_y = old_root_location[1] - new_root_location[1];

    return new Point(new_x + point.x, new_y + point.y);
  }

  /**
   * Same as the method above but writes into result instead of allocating. result may be the same
   * object as point, since each field is read before it is written.
   */
  public static void CONVERT_POINT(Point point, Point result, View old_root, View new_root) {
    int[] old_root_location = new int[2];
    int[] new_root_location = new int[2];

    old_root.getLocationOnScreen(old_root_location);
    new_root.getLocationOnScreen(new_root_location);

    int new_x = old_root_location[0] - new_root_location[0];
    int new_y = old_root_location[1] - new_root_location[1];

    result.x = new_x + point.x;
    result.y = new_y + point.y;
  }  

  /**
   * Shifts all four edges by the same offset, so width and height are kept.
   */
  public static Rect CONVERT_RECT(Rect rect, View old_root, View new_root) {
    int[] old_root_location = new int[2];
    int[] new_root_location = new int[2];

    old_root.getLocationOnScreen(old_root_location);
    new_root.getLocationOnScreen(new_root_location);

    int dx = old_root_location[0] - new_root_location[0];
    int dy = old_root_location[1] - new_root_location[1];

    return new Rect(rect.left + dx, rect.top + dy, rect.right + dx, rect.bottom + dy);
  }

  /**
   * Writes into result; it may alias rect, because each edge reads only its own field.
   */
  public static void CONVERT_RECT(Rect rect, Rect result, View old_root, View new_root) {
    int[] old_root_location = new int[2];
    int[] new_root_location = new int[2];

    old_root.getLocationOnScreen(old_root_location);
    new_root.getLocationOnScreen(new_root_location);
    
    int dx = old_root_location[0] - new_root_location[0];
    int dy = old_root_location[1] - new_root_location[1];

    result.left = rect.left + dx;
    result.right = rect.right + dx;
    result.top = rect.top + dy;
    result.bottom = rect.bottom + dy;
  }  

  /**
   * Both ends are included: RAND(0, 61) has range 62 and can return 61. If max < min the range is
   * not positive, and nextInt throws IllegalArgumentException.
   */
  public static int RAND(int min, int max) {
    Random rn = new Random();
    int range = max - min + 1;
    return rn.nextInt(range) + min;
  }

  /**
   * Each character is drawn on its own from the 62 letters and digits, through RAND with both ends
   * included.
   */
  public static String RAND_STRING(int length) {
    if(length <= 0)
      return "";

    String alphabets = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    char[] random_string = new char[length];
    for(int i = 0; i < random_string.length; i++)
      random_string[i] = alphabets.charAt(RAND(0, alphabets.length() - 1));

    return String.valueOf(random_string, 0, length);
  }

  /**
   * Reads ANDROID_ID through the FarhadLibrary singleton's application context, so that instance
   * must exist before this is called.
   */
  @SuppressLint("HardwareIds")
  public static String DEVICE_UNIQUE_ID() {
    return Settings.Secure.getString(FarhadLibrary.getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * Seconds since the epoch, truncated from milliseconds.
   */
  public static long UNIX_TIMESTAMP() {
    return System.currentTimeMillis() / 1000L;
  }

  public static long UNIX_TIMESTAMP_MS() {
    return System.currentTimeMillis();
  }

  /**
   * Returns null instead of throwing when decoding fails, for example when in_value is null.
   */
  public static String StringFromBytes(byte[] in_value) {
    try {
      return new String(in_value, "UTF-8");
    }
    catch(Exception e) {
      return null;
    }
  }

  /**
   * A null input ends in the catch and returns null.
   */
  public static byte[] BytesFromString(String in_value) {
    try {
      return in_value.getBytes("UTF-8");
    }
    catch(Exception e) {
      return null;
    }    
  }

  /**
   * Guava splits the string and trims each piece: "com.x.L4A" split on "." gives "L4A", and "a. b
   * " gives "b". A trailing separator yields "".
   */
  public static String lastComponentSeparatedBy(String in_value, String separator) {
    List<String> components = Splitter.on(separator).trimResults().splitToList(in_value);

    if(components != null && components.size() > 0) {
      return components.get(components.size() - 1);
    }

    return null;
  }

  public static String CACHE_PATH() {
    return FarhadLibrary.getInstance().getApplicationContext().getCacheDir().getAbsolutePath();
  }

  private static String getCaller() {
    try {
      // Index 4 skips getStackTrace, getCaller and the logging method to reach the logging call site.
      StackTraceElement caller = (Thread.currentThread().getStackTrace())[4];
      // Keeps only the simple class name, so ca.bravarex.farhadlibrary.billing.FMBilling becomes
      // "FMBilling:method". An anonymous class shows as "FMBilling$1".
      return L4A.lastComponentSeparatedBy(caller.getClassName(), ".") + ":" + caller.getMethodName();
    }
    catch(Exception e) {
      return "--";
    }
  }

  /**
   * Sets the width in pixels or a LayoutParams constant, then reassigns the params so the view
   * requests a new layout. Every branch writes the same base width field. Failures, such as a view
   * with no params, are swallowed silently.
   */
  public static void FM_WIDTH(View view, int width) {
    try {
      ViewGroup.LayoutParams params = view.getLayoutParams();

      if(params instanceof FrameLayout.LayoutParams) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
      }
      else if(params instanceof LinearLayout.LayoutParams) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
      }
      else if(params instanceof ConstraintLayout.LayoutParams) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)view.getLayoutParams();
        layoutParams.width = width;
        view.setLayoutParams(layoutParams);
      }      
      else {
        params.width = width;
        view.setLayoutParams(params);
      }
    }
    catch (Exception e) {}
  }

  /**
   * Sets the height in the same way, but logs a warning on failure instead of staying silent.
   */
  public static void FM_HEIGHT(View view, int height) {
    try {
      ViewGroup.LayoutParams params = view.getLayoutParams();

      if(params instanceof FrameLayout.LayoutParams) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
      }
      else if(params instanceof LinearLayout.LayoutParams) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
      }    
      else if(params instanceof ConstraintLayout.LayoutParams) {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
      }     
      else {
        params.height = height;
        view.setLayoutParams(params);
      }        
    }
    catch (Exception e) {
      L4A.NSLOG_ERROR("Warning: Unable to set height of view: " + view);
    }
  }

  public static ViewGroup FM_GET_APP_LAYOUT(View targetView) {
    // Walks up at most 100 parents looking for the activity's content view.
    try {
      // The search starts from the parent, so the view itself is never returned. A parent that is
      // not a ViewGroup, as at the top of the hierarchy, fails the cast and ends the search with
      // null.
      ViewGroup target = (ViewGroup)targetView.getParent();

      for(int q = 0; q < 100 && target != null; ++q) {
        if(target.getId() == android.R.id.content) {
          return target;
        }

        target = (ViewGroup)target.getParent();
        if(target == null)
          break;
      }
    }
    catch (Exception e) {}

    return null;
  }

  /**
   * Adding "?" makes a bare "a=1&b=2" parse as a relative URI with keys a and b. For a repeated
   * name, getQueryParameter keeps the first value. A null query is caught and yields an empty
   * dictionary.
   */
  public static FMDictionary PARSE_QUERY(String query) {
    FMDictionary dict = new FMDictionary();

    try {
        if(!query.startsWith("?"))
          query = "?" + query;

        Uri uri = Uri.parse(query);
        Set<String> parameterNames = uri.getQueryParameterNames();
        for(String name : parameterNames)
          dict.setObjectForKey(name, uri.getQueryParameter(name)); 
    }
    catch (Exception e) {
        e.printStackTrace();
    }

    return dict;
  }


  /**
   * A linear mapping with no clamping: 5 in [0,10] mapped to [100,200] gives 150, and 20 gives
   * 300. OldMin equal to OldMax divides by zero, giving infinity or NaN.
   */
  public static double CONVERT_RANGE(double Value, double OldMin, double OldMax, double NewMin, double NewMax) {
    double OldRange = OldMax - OldMin;
    double NewRange = NewMax - NewMin;
    return (Value - OldMin) / OldRange * NewRange + NewMin;
  }

  /**
   * Only LOG_TIME uses this formatter, under its own lock. The year has two digits and
   * milliseconds are included.
   */
  private static SimpleDateFormat mLogFormatter = new SimpleDateFormat("yy/MM/dd HH:mm:ss.SSS", Locale.getDefault());

  /**
   * Each value equals its field name; observers match on these strings.
   */
  public static String FM_APPLICATION_COMES_IN_NOTIFICATION = "FM_APPLICATION_COMES_IN_NOTIFICATION";
  public static String FM_APPLICATION_GOES_OUT_NOTIFICATION = "FM_APPLICATION_GOES_OUT_NOTIFICATION";
  public static String FM_BACK_KEY_PRESSED_NOTIFICATION = "FM_BACK_KEY_PRESSED_NOTIFICATION";

  public static String FM_PURCHASE_FINISHED_NOTIFICATION = "FM_PURCHASE_FINISHED_NOTIFICATION";
}
