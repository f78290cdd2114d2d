/*
 * Static helpers used across the app: byte-order swaps and array joins for building
 * command-channel frames, a blocking stream write run on a pool thread, dialog and action bar
 * setup, dp and pixel conversion, and checks of Wi-Fi state, version strings, phone type and the
 * debuggable flag. Each method stands alone and keeps no state between calls.
 */
package com.welvonex.vimobile;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class Utils {

	private static final String TAG = "Utils";

	/**
	 * @param bigInt
	 * @return the value with its byte order reversed
	 */
	public static int bigToLittleEndian(int bigInt) {

		// Writing the value big-endian and reading the same four bytes back little-endian reverses
		// them, so 0x00000102 (bytes 00 00 01 02) comes back as 0x02010000; TimelineView uses this
		// for the length field of its command frame.
		ByteBuffer b = java.nio.ByteBuffer.allocate(4);
		b.order(ByteOrder.BIG_ENDIAN);
		b.putInt(bigInt);
		b.order(ByteOrder.LITTLE_ENDIAN);
		return b.getInt(0);

	}

	/**
	 * @param littleInt
	 * @return the value with its byte order reversed
	 */
	public static int littleToBigEndian(int littleInt) {

		// Does the same four-byte reversal as bigToLittleEndian, so applying either one twice
		// gives back the original value.
		ByteBuffer b = java.nio.ByteBuffer.allocate(4);
		b.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(littleInt);
		b.order(ByteOrder.BIG_ENDIAN);
		return b.getInt(0);
	}

	/**
	 * Writes and flushes the bytes on a pool thread and waits for it: the playback controls send
	 * their commands from the UI thread, where Android allows no network use.
	 * @return true if the bytes were written
	 */
	public static boolean writeOffUiThread(final OutputStream out, final byte[] data) {
		FutureTask<Boolean> write = new FutureTask<Boolean>(new Callable<Boolean>() {
			@Override
			public Boolean call() throws IOException {
				out.write(data);
				out.flush();
				return true;
			}
		});
		// write.get() blocks the calling thread until the pool thread has written and flushed.
		AsyncTask.THREAD_POOL_EXECUTOR.execute(write);
		try {
			return write.get();
		} catch (Exception ex) {
			// An IOException from the write arrives here wrapped in an ExecutionException; that
			// and an interrupted wait both report false rather than throwing.
			return false;
		}
	}

	public static byte[] concat(byte[] a, byte[] b) {

		// copyOf pads the first array with zeros up to the combined length, and arraycopy then
		// fills that tail, so {1,2} and {3} give {1,2,3}.
		byte[] returnArr = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, returnArr, a.length, b.length);
		return returnArr;

	}

	public static void MessageBox(Context parent, String title, String message,
			Drawable icon) {

		// The dialog is built on a Holo-themed wrapper of the given context and is non-cancelable,
		// so only the OK button dismisses it.
		ContextThemeWrapper ctw = new ContextThemeWrapper(parent,
				android.R.style.Theme_Holo);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		if (icon != null) {
			builder.setIcon(icon);
		}
		builder.create().show();

	}

	/**
	 * @param value
	 * @return the value formatted with at least two digits
	 */
	public static String formatLeadingZero(long value) {

		// The "00" pattern pads but never cuts, so 7 gives "07" and 123 stays "123".
		return new DecimalFormat("00").format(value);

	}

	/**
	 * @param context
	 * @param dp
	 * @return the size in pixels
	 */
	public static int convertDpToPixels(Context context, int dp) {

		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 is 4.5 +
		// 0.5 = 5.0, giving 5.
		return (int) (dp * scale + 0.5d);
	}

	/**
	 * @param context
	 * @param px
	 * @return the size in dp
	 */
	public static int convertPixelsToDP(Context context, int px) {

		float scale = context.getResources().getDisplayMetrics().density;
		// Rounds the same way in reverse: 5 px at density 1.5 is about 3.33 + 0.5, which truncates
		// to 3.
		return (int) (px / scale + 0.5d);
	}

	/**
	 * @param actionBar
	 * @param imageDrawable
	 * @param title
	 */
	public static void initActionBar(ActionBar actionBar,
			Drawable imageDrawable, String title) {

		if (title.equals("welvonex.mobile")) {

			actionBar.setIcon(R.drawable.ms_logo);
			Spannable spannableTitle = new SpannableString("welvonex.mobile");
			spannableTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 12,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 12, 13,
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannableTitle.setSpan(new ForegroundColorSpan(Color.rgb(0, 102, 179)),
					13, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			actionBar.setTitle(spannableTitle);
		} else {
			actionBar.setTitle(title);
		}

		if (imageDrawable != null) {
			actionBar.setBackgroundDrawable(imageDrawable);
		}

	}

	public static Spannable getActionBarTitle() {
		Spannable spannableTitle = new SpannableString("welvonex.mobile");

		spannableTitle.setSpan(new ForegroundColorSpan(Color.WHITE), 0, 12,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannableTitle.setSpan(new ForegroundColorSpan(Color.GRAY), 12, 13,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		spannableTitle.setSpan(new ForegroundColorSpan(Color.rgb(241, 90, 45)),
				13, 19, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return spannableTitle;

	}

	public static boolean isConnected(Context context) {

		// Only the Wi-Fi network is checked, so a device connected over mobile data alone gives
		// false, as does a missing ConnectivityManager.
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = null;
		if (connManager != null) {
			mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}

		if (mWifi == null)
			return false;
		else
			return mWifi.isConnected();

	}

	public static boolean isAtLeastVersion(String curVersion, String minVersion) {

		// Returns false whenever parsing fails, for example a non-numeric component or a null
		// argument, because the exception is swallowed and retVal keeps its starting value.
		boolean retVal = false;
		try {
			String[] curArray = curVersion.split("\\.");
			String[] minArray = minVersion.split("\\.");

			int maxLen = curArray.length > minArray.length ? curArray.length
					: minArray.length;

			if (!curVersion.equals(minVersion)) {
				// the first differing component decides; all equal means at least
				boolean atLeast = true;
				// Components are compared numerically and a missing component counts as 0: "1.10"
				// against "1.9" gives true at the second component, "2" against "2.0.1" gives
				// false at the third, and "1.2" against "1.2.0" finds no difference and gives
				// true.
				for (int i = 0; i < maxLen; i++) {
					int curVal = curArray.length - 1 < i ? 0 : Integer
							.parseInt(curArray[i]);
					int minVal = minArray.length - 1 < i ? 0 : Integer
							.parseInt(minArray[i]);
					if (curVal != minVal) {
						atLeast = curVal > minVal;
						break;
					}
				}
				retVal = atLeast;
			} else {
				retVal = true;
			}

		}

		catch (Exception ex) {

		}

		return retVal;
	}

	public static int getActionBarHeight(Context context) {

		TypedValue tv = new TypedValue();
		// Resolves the theme's action bar size attribute and converts that dimension to whole
		// pixels for the current display.
		context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv,
				true);
		return TypedValue.complexToDimensionPixelSize(tv.data, context
				.getResources().getDisplayMetrics());
	}

	public static boolean isPhone(Context context) {
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * <p>
	 * Check if the app is a debug mode APK or distribution mode.
	 * </p>
	 *
	 * @return if is a debug mode APK return <code>true</code>
	 */
	public static boolean isDebugMode(Context context) {
		// The debuggable bit comes from the application's manifest flags, so a release build
		// without it gives false.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String getCurrentSsid(final Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// Returns null both when Wi-Fi is not connected and when the WifiManager has no connection
		// info.
		if (wifiInfo != null && wifiInfo.isConnected()) {
			WifiManager mWifiManager = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = mWifiManager.getConnectionInfo();
			if (info != null)
				return info.getSSID();
			else
				return null;
		} else {
			return null;
		}
	}
}
