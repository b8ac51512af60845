/*
 * Holds app-wide notification name strings and helpers that show a message or error dialog and
 * format durations and byte sizes as text. The dialog helpers wrap their work in a Runnable passed
 * to L4A.RUN_ON_UI, and each call builds a new FA_1050_01_DialogMessage. The formatters depend
 * only on their arguments.
 */
package ca.bravarex.istgah5.core;

import ca.bravarex.farhadlibrary.L4A;
import ca.bravarex.istgah5.dialogs.FA_1050_01_DialogMessage;

import java.util.Locale;

public class FAShared
{
	public static String FA_NOTIFICATION_PLAY_STATE_CHANGED = "FA_NOTIFICATION_PLAY_STATE_CHANGED";
	public static String FA_NOTIFICATION_ITEM_STATE_CHANGED = "FA_NOTIFICATION_ITEM_STATE_CHANGED";
	public static String FA_NOTIFICATION_ITEM_PLAYED = "FA_NOTIFICATION_ITEM_PLAYED";
	public static String FA_NOTIFICATION_DOWNLOAD_FINISHED = "FA_NOTIFICATION_DOWNLOAD_FINISHED";

	/**
	 * ShowError below differs only in passing true, which makes the dialog show its small error
	 * icon.
	 */
	public void ShowMessage(final String title, final String message)
	{
		L4A.RUN_ON_UI(new Runnable()
		{
			@Override
			public void run()
			{
				new FA_1050_01_DialogMessage().ShowWithTitle(title, message, false);
			}
		});
	}

	public void ShowError(final String title, final String message)
	{
		L4A.RUN_ON_UI(new Runnable()
		{
			@Override
			public void run()
			{
				new FA_1050_01_DialogMessage().ShowWithTitle(title, message, true);
			}
		});
	}

	/**
	 * Converts milliseconds to hh:mm:ss, adding tenths for precision 1 or hundredths for precision
	 * 2; any other precision drops the fraction. For 3723456 ms, 3723 s gives 01:02:03 and the
	 * remainder 0.456 rounds to 5 or 46. Hours do not wrap at 24.
	 */
	public String getTimeString(long time, int precision)
	{
		double time_double = (double) time / 1000.0;
		long time_sec = (long) time_double;
		long hours = time_sec / 3600;
		long minutes = (time_sec % 3600) / 60;
		long seconds = (time_sec % 3600) % 60;

		if (precision == 1)
		{
			long fraction = Math.round((time_double - time_sec) * 10.0);
			// Rounding can reach 10, e.g. 999 ms gives round(9.99)=10; the clamp keeps one digit
			// and shows 9 rather than carrying into seconds.
			fraction = Math.min(fraction, 9);
			return String.format(Locale.US, "%02d:%02d:%02d:%1d", hours, minutes, seconds, fraction);
		}
		else if (precision == 2)
		{
			long fraction = Math.round((time_double - time_sec) * 100.0);
			fraction = Math.min(fraction, 99);
			return String.format(Locale.US, "%02d:%02d:%02d:%02d", hours, minutes, seconds, fraction);
		}

		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Each tier divides by powers of 1024 and prints two decimals: 1536 gives 1.50KB, exactly 1024
	 * gives 1.00KB, and anything under 1024, negatives included, prints as whole bytes.
	 */
	public String getSizeString(long size)
	{
		if (size < 1024)
		{
			return String.format(Locale.US, "%dB", size);
		}
		else if (size < 1024.0 * 1024.0)
		{
			return String.format(Locale.US, "%.2fKB", ((double) size) / 1024.0);
		}
		else if (size < 1024.0 * 1024.0 * 1024.0)
		{
			return String.format(Locale.US, "%.2fMB", ((double) size) / 1024.0 / 1024.0);
		}
		else if (size < 1024.0 * 1024.0 * 1024.0 * 1024.0)
		{
			return String.format(Locale.US, "%.2fGB", ((double) size) / 1024.0 / 1024.0 / 1024.0);
		}
		else
		{
			return String.format(Locale.US, "%.2fTB", ((double) size) / 1024.0 / 1024.0 / 1024.0 / 1024.0);
		}
	}


}
