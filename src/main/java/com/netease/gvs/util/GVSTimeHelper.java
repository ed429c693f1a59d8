/*
 * Provides a clock corrected by a server-synced timestamp, plus formatting for timestamps,
 * intervals and durations, all in Unix seconds. setTimestamp4sync records a server timestamp with
 * the boot-relative elapsed time and persists both, and the static fields reload them from shared
 * preferences when the class loads. now() advances the synced timestamp by the elapsed time since
 * the sync, falling back to the system clock, and every method here that needs the current time
 * calls now(). The date formatters are static and shared, as is the StringBuilder reused by
 * formatDurationTime.
 */
package com.netease.gvs.util;

import android.os.SystemClock;

import com.netease.gvs.R;
import com.netease.gvs.data.GVSSharedPreference;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/*
 * 帮助时间处理的类
 */
public class GVSTimeHelper {
	private static final String TAG = GVSTimeHelper.class.getSimpleName();
	/**
	 * Units are in seconds; MONTH is fixed at 30 days and YEAR at twelve such months, 360 days, so
	 * they only give coarse labels.
	 */
	private static final int MINUTE = 60;
	private static final int HOUR = 60 * MINUTE;
	private static final int DAY = 24 * HOUR;
	private static final int MONTH = 30 * DAY;
	private static final int YEAR = 12 * MONTH;

	public static void setTimestamp4sync(long timestamp4sync) {
		// Both values are taken at the same moment, so now() can later add the seconds elapsed
		// since this point to the server time.
		GVSTimeHelper.elapseRealTime4sync = SystemClock.elapsedRealtime() / 1000;
		GVSTimeHelper.timestamp4sync = timestamp4sync;

		GVSSharedPreference.setTimeSyncTimestamp(GVSTimeHelper.timestamp4sync);
		GVSSharedPreference.setTimeSyncElapsetime(GVSTimeHelper.elapseRealTime4sync);
	}

	private static long elapseRealTime4sync = GVSSharedPreference.getTimeSyncElapsetime();

	private static long timestamp4sync = GVSSharedPreference.getTimeSyncTimestamp();

	/** @return 当前unix时间戳，timestamp4sync为0时通过{@link System#currentTimeMillis()}计算，反之开机至今时间以用来矫正 */
	public static long now() {
		long elapsed = SystemClock.elapsedRealtime() / 1000;
		// elapsedRealtime restarts at each boot, so a current value below the stored one means the
		// saved pair predates this boot and the system clock is used instead. Example: synced with
		// timestamp T at elapsed 1000, a call at elapsed 1060 returns T + 60.
		return timestamp4sync == 0 || elapsed < elapseRealTime4sync ? System.currentTimeMillis() / 1000 : (elapsed - elapseRealTime4sync) + timestamp4sync;
	}

	/** @return 当前时间字符串，格式为yyyy-MM-dd HH:mm:ss */
	public static String nowTimeString() {
		GregorianCalendar now = new GregorianCalendar();
		// now() is in seconds and the calendar takes milliseconds, hence the factor 1000; the
		// device's default time zone applies to the output.
		now.setTimeInMillis(now() * 1000);
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sDateFormat.format(now.getTime());
	}

	/** @return 当前时间字符串，符合 RFC 1123 ( e.g, Fri, 31 Dec 1999 23:59:59 GMT ) */
	public static String nowTimeRFC1123() {
		GregorianCalendar now = new GregorianCalendar();
		now.setTimeInMillis(now() * 1000);
		SimpleDateFormat sDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
		sDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		// The pattern ends in a space and "GMT" is appended as text, which is correct because the
		// zone is forced to GMT; Locale.US keeps day and month names in English.
		return sDateFormat.format(now.getTime()) + "GMT";
	}

	/** @return 获取两个时间差，单位：秒 */
	public static long getTimeInterval(long fromTimestamp, long toTimestamp) {
		// The absolute value makes argument order irrelevant, so a future timestamp still gives a
		// positive interval.
		return Math.abs(fromTimestamp - toTimestamp);
	}

	/** @return 获取某时刻到现在的时间差，单位：秒 */
	public static long getTimeInterval2now(long fromTimestamp) {
		return getTimeInterval(fromTimestamp, now());
	}

	/**
	 * @param timeInterval 表示时间差(单位：秒)
	 * @return 格式化的时间(如：5分钟前)，单位(分，小时，天，月，年)
	 */
	public static String formatTimeInterval(long timeInterval) {
		// Each tier divides by the largest unit reached and truncates. Example: 7500 seconds is
		// below DAY, so 7500 / 3600 = 2 hours ago. Anything under 60 seconds gives the fixed
		// "within one minute" text.
		return timeInterval < MINUTE ? "1分钟以内" : 
			timeInterval < HOUR ? timeInterval / MINUTE + "分钟前" : 
				timeInterval < DAY ? timeInterval / HOUR + "小时前" : 
					timeInterval < MONTH ? timeInterval / DAY + "天前" : 
						timeInterval < YEAR ? timeInterval / MONTH + "月前" :
								timeInterval / YEAR + "年前";
	}

	/** @return 格式化的消息时间：当天为时分，昨天加前缀，一周内为星期，其余为完整时间 */
	public static String formatMessageTime(long time) {
		Date date = new Date(time * 1000);
		// A result of 0 shows only the minute format, 1 prefixes the yesterday string, 2 to 6 show
		// the weekday, and 7 or more the full time; the absolute difference treats future times
		// the same way.
		int days = inDays(now(), time);
		return days == 0 ? SDF_MINUTE.format(date) : 
			days == 1 ? GVSResourceHelper.getString(R.string.yesterday) + " " + SDF_MINUTE.format(date) : 
				days < 7 ? SDF_DAY_OF_WEEK.format(date) : 
					SDF_FULL_TIME.format(date);
	}
	
	/**
	 * The patterns come from string resources read once at class initialization, formatted with a
	 * Chinese locale.
	 */
	private static final SimpleDateFormat SDF_MINUTE = new SimpleDateFormat(GVSResourceHelper.getString(R.string.sdf_minute), Locale.CHINA);
	private static final SimpleDateFormat SDF_DAY_OF_WEEK = new SimpleDateFormat(GVSResourceHelper.getString(R.string.sdf_day_of_week), Locale.CHINA);
	private static final SimpleDateFormat SDF_FULL_TIME = new SimpleDateFormat(GVSResourceHelper.getString(R.string.sdf_full_time), Locale.CHINA);
	
	/** @return 格式化的时间差 */
	public static String getFormattedTimeInterval(long fromTimestamp, long toTimestamp) {
		return formatTimeInterval(getTimeInterval(fromTimestamp, toTimestamp));
	}

	/** @return 格式化的时间差 */
	public static String getFormattedTimeInterval2now(long fromTimestamp) {
		return formatTimeInterval(getTimeInterval2now(fromTimestamp));
	}

	/** @return 和timestamp是否同一小时 */
	public static boolean inSameHour(long timestamp) {
		return inTimeInterval(now(), timestamp, HOUR);
	}


	/** @return 和timestamp是否同一天 */
	public static boolean inSameDay(long timestamp) {
		return inTimeInterval(now(), timestamp, DAY);
	}

	/** @return now与timestamp是否同属于unit个时间单位 */
	private static boolean inTimeInterval(long now, long timestamp, long unit) {
		// Compares whole-unit buckets counted from the epoch in UTC, not a rolling window: with
		// DAY, two times a minute apart land in different buckets if a UTC midnight lies between
		// them.
		return now / unit == timestamp / unit;
	}

	/** @return 输入时间差（时间戳）相隔几天？ */
	private static int inDays(long now, long timestamp) {
		// Counts local day boundaries crossed, not 24-hour spans: 23:59:59 and 00:00:00 are one day apart.
		long localNow = now + TimeZone.getDefault().getOffset(now * 1000) / 1000;
		// getOffset returns milliseconds, so it is divided by 1000 before shifting to local
		// wall-clock seconds; bucketing by DAY then splits at local midnight.
		long localTimestamp = timestamp + TimeZone.getDefault().getOffset(timestamp * 1000) / 1000;
		return (int) Math.abs(localNow / DAY - localTimestamp / DAY);
	}

	private static final StringBuilder mStringBuilder = new StringBuilder();
	private static final Formatter mTimeDurationFormatter = new Formatter(mStringBuilder, Locale.getDefault());

	/** @return 时间段格式化,如：1:59 */
	public static String formatDurationTime(long time) {
		// Example: 3725 seconds gives 1 hour, 2 minutes and 5 seconds, formatted "1:02:05"; 119
		// seconds gives "1:59".
		long seconds = (long) (time % 60);
		long minutes = (long) ((time % 3600) / 60);
		long hours = (long) (time / 3600);
		// The Formatter appends to this shared builder, so clearing it first keeps earlier results
		// out of this one.
		mStringBuilder.setLength(0);
		return hours > 0 ? mTimeDurationFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() :
				mTimeDurationFormatter.format("%d:%02d", minutes, seconds).toString();
	}
}
