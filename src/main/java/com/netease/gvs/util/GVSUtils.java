/*
 * Static helpers for an Android app: reading the app's own package data and manifest meta-data
 * through the application singleton, checking stored login state, converting between bytes, hex,
 * Base64 and MD5 digests, reading device addresses, file sizes, memory and CPU counts, gzipping
 * files, and building fixed sample JSON that is parsed into comment and user entities. Some
 * helpers chain: getMacAddress tries Wi-Fi first and then the IPv4 address from getPsdnIp, the MD5
 * wrappers pass digests to toBase64 or bytesToHexString, and compress logs sizes through
 * getFormatFileSize. The shared Gson and GAME_CATEGORY are set up once when the class first loads.
 */
package com.netease.gvs.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.netease.gvs.R;
import com.netease.gvs.app.GVSApplication;
import com.netease.gvs.data.GVSSharedPreference;
import com.netease.gvs.entity.GVSComment;
import com.netease.gvs.entity.GVSUser;
import com.netease.gvs.http.bean.HBComment;
import com.netease.gvs.http.bean.HBUser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

public class GVSUtils {
	
	private static final String TAG = GVSUtils.class.getSimpleName();
	/**
	 * Used only by jsonToList and listToJson; getComment and getUser build their own Gson per
	 * call.
	 */
	private static Gson mGson = new GsonBuilder().create();
	/**
	 * Read from resources during class initialization, so the resource helper must be usable by
	 * the time any member of this class is first touched.
	 */
	public static final String[] GAME_CATEGORY = GVSResourceHelper.getStringArray(R.array.game_category);

	/**
	 * Reads versionName of this app's own package; on NameNotFoundException the error goes to the
	 * handler and "" is returned, which versionNewer then splits.
	 */
	public static String getAppVersion() {
		PackageManager mPackageMgr = GVSApplication.getInstance().getPackageManager();
		PackageInfo mPackageInfo = null;
		String appVer = "";
		try {
			mPackageInfo = mPackageMgr.getPackageInfo(GVSApplication.getInstance().getPackageName(),
					PackageManager.GET_CONFIGURATIONS);
			appVer = mPackageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			GVSExceptionHandler.handleException(e);
		}
		return appVer;
	}
	
	/**
	 * Unlike getAppVersion, works for any package, returns null rather than "" when it is not
	 * installed, and drops the exception silently.
	 */
	public static String getAppVersionName(String packageName) {  
        String versionName = null;  
        try {  
           PackageInfo packageInfo = GVSApplication.getInstance().getPackageManager().getPackageInfo(packageName, 0);  
           versionName = packageInfo.versionName;  
        } catch (PackageManager.NameNotFoundException e) {  
        }  
        return versionName;  
    }  
	
	public static boolean isLandscape(Context context) {
		Configuration config = context.getResources().getConfiguration();
		return (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
	}

	public static String rect2string(Rect r) {
		return new StringBuilder("(L=").append(r.left).append(", T=").append(r.top).append(", R=").append(r.right)
				.append(", B=").append(r.bottom).append(")").toString();
	}

	public static boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	
	public static boolean hasAccountInfo() {
		return !TextUtils.isEmpty(GVSSharedPreference.getUrsId()) 
				&& !TextUtils.isEmpty(GVSSharedPreference.getUrsToken());
	}
	
	/**
	 * Needs both a positive stored user id and a non-empty sign-in token; hasAccountInfo above
	 * checks the separate URS id and token pair.
	 */
	public static boolean hasTokenInfo() {
		return GVSSharedPreference.getUserId() > 0 && !TextUtils.isEmpty(GVSSharedPreference.getSigninToken());
	}
	
	/**
	 * Every element, including the last, is followed by a comma: {1, 2} gives "[1,2,]", an empty
	 * array gives "[]" and null gives "null".
	 */
	public static String arrayToString(int[] a) {
		String result;
		if(a == null)	result = "null";
		else {
			StringBuilder sb = new StringBuilder();
			sb.append("[");
			for (int e : a)	sb.append(e).append(",");
			sb.append("]");
			result = sb.toString();
		}
		return result;
	}
	
	public static List<Integer> jsonToList(String json) {
		// The anonymous TypeToken subclass carries the generic List<Integer> type that Gson needs;
		// listToJson is the inverse, e.g. [1, 2] to "[1,2]".
		return mGson.fromJson(json, new TypeToken<List<Integer>>(){}.getType());
	}
	
	public static String listToJson(List<Integer> list) {
		return mGson.toJson(list);
	}
	
	/**
	 * Only http and https URLs (scheme compared case-insensitively) are handed to ACTION_VIEW;
	 * null or any other scheme returns false without starting anything.
	 */
	public static boolean download(Context context, String url) {
    	boolean result = false;
    	if (url != null) {
    		Uri uri = Uri.parse(url);
	    	if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
	    		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    		context.startActivity(intent);
	    		result = true;
	    	}
    	}
    	return result;
	}
	

	/**
	 * Scans every key and matches case-insensitively, converting the value with String.valueOf so
	 * numeric meta-data comes back as text; a missing bundle, a missing key or a failed lookup all
	 * return "".
	 */
	public static String getMetaData(String key) {
		try {
			ApplicationInfo appInfo = GVSApplication.getInstance().getPackageManager()
					.getApplicationInfo(GVSApplication.getInstance().getPackageName(), PackageManager.GET_META_DATA);
			Bundle mBundle = appInfo.metaData;

			if (mBundle == null) {
				return "";
			}

			for (String str : mBundle.keySet()) {
				if (str.equalsIgnoreCase(key)) {
					return String.valueOf(mBundle.get(str));
				}
			}

		} catch (PackageManager.NameNotFoundException e) {
			GVSExceptionHandler.handleException(e);
		}

		return "";
	}
	
	public static String getAppChannel() {
		return getMetaData("APP_CHANNEL");
	}

	/**
	 * Reads in 8 KB chunks until read returns 0 or -1 and leaves the stream open for the caller to
	 * close; returns the 16-byte digest, or null after a failure has been passed to the handler.
	 */
	public static byte[] getMD5(InputStream inputStream) {
		byte[] result = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int length;
			while ((length = inputStream.read(buffer)) > 0) {
				md5.update(buffer, 0, length);
			}
			result = md5.digest();
		} catch (NoSuchAlgorithmException | IOException e) {
			GVSExceptionHandler.handleException(e);
		}
		return result;
	}
	
	public static byte[] getMD5(String string) {
		byte[] result = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so the digest is of those bytes; a
			// null string throws here, outside the catch.
			md5.update(string.getBytes());
			result = md5.digest();
		} catch (NoSuchAlgorithmException e) {
			GVSExceptionHandler.handleException(e);
		}
		return result;
	}

	/**
	 * Returns null whenever getMD5 failed, so callers must check before use.
	 */
	public static String getMD5Base64(InputStream inputStream) {
		String result = null;
		byte[] res = getMD5(inputStream);
		if (res != null) {
			result = toBase64(res);
		}
		return result;
	}
	
	public static String getMD5HexString(InputStream inputStream) {
		String result = null;
		byte[] res = getMD5(inputStream);
		if (res != null) {
			result = bytesToHexString(res);
		}
		return result;
	}

	public static String getMD5HexString(String string) {
		String result = null;
		byte[] res = getMD5(string);
		if (res != null) {
			result = bytesToHexString(res);
		}
		return result;
	}
	
	public static String toBase64(byte[] data) {
		// Base64.DEFAULT wraps lines, so the returned text ends with a line terminator; a 16-byte
		// digest gives 24 characters plus that terminator.
		byte[] b64 = Base64.encode(data, Base64.DEFAULT);
		return new String(b64);
	}

	/**
	 * Each byte is masked to 0..255 and padded to two digits, then upper-cased: {0x0A, (byte)
	 * 0xFF} gives "0AFF"; null or empty input gives null.
	 */
	public static String bytesToHexString(byte[] bArray) {  
        String result = null;
		if (bArray != null && bArray.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (byte element : bArray) {
				if ((element & 0xFF) < 16) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(element & 0xFF));
			}
			result = sb.toString().toUpperCase();
		}
		return result;
    } 
	
	/**
	 * Upper-cases the text and reads it two characters at a time: "0aff" gives {0x0A, (byte)
	 * 0xFF}; with an odd length the last character is ignored because length / 2 rounds down.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		byte[] result = null;
		if (hexString !=null && !hexString.equals("")) {
			hexString = hexString.toUpperCase();
			int length = hexString.length() / 2;
			char[] hexChars = hexString.toCharArray();
			result = new byte[length];
			for (int i = 0; i < length; i++) {
				int pos = i * 2;
				result[i] =(byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
			}
		}
		return result;
	}

	public static byte[] stringToBytes(String s) {
		// Keeps only the low 8 bits of each char, so 'A' (0x41) stays 0x41 while a char above 0xFF
		// loses its high bits.
		byte[] d = new byte[s.length()];
		for (int i = 0; i < d.length; i++) {
			char c = s.charAt(i);
			d[i] = (byte) (c & 0xff);
		}
		return d;
	}
	
	public static byte charToByte(char c) {
		// Returns the position in the upper-case digit string, so 'B' gives 11 and a lower-case or
		// non-hex character gives -1 cast to a byte.
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * 复制文本到剪贴板
	 * @param text （文本）
	 */
	public static void copyToClipboard(String text) {  
		ClipboardManager clipboard = (ClipboardManager) GVSApplication.getInstance().
				getSystemService(Context.CLIPBOARD_SERVICE); 
		// The clip is labelled with the package name; below Honeycomb nothing is copied.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {  
		    ClipData clip = ClipData.newPlainText(GVSApplication.getInstance().getPackageName(), text);  
		    clipboard.setPrimaryClip(clip);  
		}  
    }  

	public static boolean debuggable() {
		// True only when APP_CHANNEL meta-data is exactly "_beta"; this is independent of the
		// build's debuggable flag checked by appDebuggable.
		return getAppChannel().equals("_beta");
	}
	
	public static boolean appDebuggable() {
		Context context = GVSApplication.getInstance();
		ApplicationInfo info = context.getApplicationInfo();
		return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
    public static boolean isPackageInstalled(Context context, String pkgName) {
    	boolean rc = false;
    	try
    	{
    		// Success means installed; NameNotFoundException leaves rc false.
    		context.getPackageManager().getPackageInfo(pkgName, 0);
    		rc = true;
    	}
    	catch (PackageManager.NameNotFoundException e)
    	{
    		/* 抓異常以代表未安裝 */
    	}
    	return rc;
    }
    
    /*============================================================================
     * 函式: versionNewer
     *
     * 說明: 判斷版本是否比現時新
     *
     * 參數: version: 待比較的版本碼 [格式 X.X.X(無限長度)]
     *
     * 傳回: 由前往後比較，第一個不同的版本段較新就回傳 true, 反之回傳 false
     *       如果兩方版本段落數量不一，一律回傳 false
     *============================================================================*/
    public static boolean versionNewer(String version) {
    	// Trace: current "1.2.3" and given "1.3.0" differ first at 3 > 2, so true; identical
    	// versions fall through to false; a non-numeric segment throws NumberFormatException,
    	// which is not caught.
    	String[] curVersion = getAppVersion().split("\\.");
    	String[] newVersion = version.split("\\.");
    	
    	if (curVersion.length == newVersion.length) {
    		for (int i=0; i<curVersion.length; i++) {
    			if (Integer.parseInt(newVersion[i]) > Integer.parseInt(curVersion[i])) {
    				// newer version
        			return true;
    			} else if (Integer.parseInt(newVersion[i]) < Integer.parseInt(curVersion[i])) {
    				return false;
    			}
    		}
    	}

    	return false;
    }
    
    /**
	 * 得到手机MAC地址
	 */
	public static String getMacAddress() {
		// The IP-based lookup runs only when Wi-Fi gave an empty string; both paths return ""
		// rather than null, so isEmpty and toUpperCase are safe to call.
		String macAddress = getMacAddressWithWifi();
		if (macAddress.isEmpty()) {
			macAddress = getLocalMacAddressFromIp();
		}
		return macAddress.toUpperCase(Locale.CHINA);
	}

	/**
	 * 得到手机MAC地址[使用WIFI]
	 */
	private static String getMacAddressWithWifi() {
		String result = "";
		try {
			 // Any exception, such as a missing service or connection info, is handled and leaves
			 // result as ""; a null MAC is also turned into "".
			 WifiManager wifiManager = (WifiManager) GVSApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
			// 获取wifi管理器
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			// 获取wifi连接信息
			result = wifiInfo.getMacAddress();
			if(result == null){
				result = "";
			}
		} catch (Exception ex) {
			GVSExceptionHandler.handleException(ex);
		}
		return result;
	}

	/**
	 * 得到本机MAC地址[通过本机IP地址]
	 */
	private static String getLocalMacAddressFromIp() {
		String macAddress = "";
		try {
			// Uses the IPv4 entry of getPsdnIp; any exception, including a null interface, is
			// handled and "" is returned.
			NetworkInterface nicc = NetworkInterface.getByInetAddress(
					InetAddress.getByName(getPsdnIp()[0]));
			byte mac[] = nicc.getHardwareAddress();
			macAddress = byte2hex(mac);
		} catch (Exception ex) {
			GVSExceptionHandler.handleException(ex);
		}
		return macAddress;
	}

	/**
	 * Each byte becomes two lower-case hex digits followed by a colon, including after the last:
	 * {0x0A, 0x1B} gives "0a:1b:", later upper-cased by getMacAddress.
	 */
	private static String byte2hex(byte[] b) { // 二进制转字符串
		StringBuffer hs = new StringBuffer(b.length);
		String stmp = "";
		for (byte b_ : b) {
			stmp = Integer.toHexString(b_ & 0xFF);
			if (stmp.length() == 1) {
				hs = hs.append("0").append(stmp);
			} else {
				hs = hs.append(stmp);
			}
			hs.append(":");
		}
		return String.valueOf(hs);
	}

	/**
	 * 
	 * 获取本机Ip地址
	 */
	public static String[] getPsdnIp() {

		// Index 0 holds IPv4 and index 1 holds IPv6; each is overwritten by later matches, so the
		// last non-loopback address of each family found wins, and "" remains if none.
		String[] ipStr = { "", "" };

		try {
			Enumeration<?> en = NetworkInterface.getNetworkInterfaces();
			while (en.hasMoreElements()) {
				NetworkInterface intf = (NetworkInterface) en.nextElement();
				Enumeration<?> enumIpAddr = intf.getInetAddresses();
				while (enumIpAddr.hasMoreElements()) {
					InetAddress inetAddress = (InetAddress) enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						if (inetAddress instanceof Inet4Address) {
							ipStr[0] = inetAddress.getHostAddress();
						} else if (inetAddress instanceof Inet6Address) {
							ipStr[1] = inetAddress.getHostAddress();
						}
					}
				}
			}
		} catch (Exception ex) {
			GVSExceptionHandler.handleException(ex);
		}

		return ipStr;
	}


	/**
	 * 取得SIM卡營運商名稱
	 */
	public static String getNetworkOperator() {
		TelephonyManager phoneMgr = (TelephonyManager) GVSApplication.getInstance().
				getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the operator name reported for the SIM card.
		return phoneMgr.getSimOperatorName();
	}
	
	public static long getFileSize(String exepath) {
		long ls = 0;
		File file = new File(exepath);
		// 获取文件信息的file对象
		if (file.exists()) {
			// 如果file对象中含有本地文件
			FileInputStream fis = null;
			// IO
			try {
				fis = new FileInputStream(file);// 字节流
				// available() gives the bytes readable without blocking, which for a local file is
				// used as its size; a missing file or an IOException leaves 0.
				ls = fis.available();// 获取文件的字节数
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

		}
		return ls;
	}
	
	public static String getFormatFileSize(String exepath) {
		long ls = getFileSize(exepath);
		// Handled separately because the "#.00" pattern would format zero as ".00".
		if (ls == 0) {
			return "0B";
		}

		DecimalFormat df = new DecimalFormat("#.00");
		// 自定义小数的格式
		String fileSize = "";
		// 文件被转换成的字符串
		if (ls < 1024) {
			fileSize = df.format((double) ls) + "B";
		} else if (ls < 1048576) {
			fileSize = df.format((double) ls / 1024) + "KB";
		} else if (ls < 1073741824) {
			fileSize = df.format((double) ls / 1048576) + "MB";
		} else {
			fileSize = df.format((double) ls / 1073741824) + "GB";
		}
		return fileSize;

	}
	
	public static void compress(String srcFile, String zipFile) {
		try {
			// Copies in 1 MB chunks; the try-with-resources closes all three streams even on
			// failure, and any IOException, such as a missing source, goes to the handler.
			int BUFFER = 1024 * 1024;
			try (InputStream in = new FileInputStream(new File(srcFile));
					OutputStream os = new FileOutputStream(new File(zipFile));
					GZIPOutputStream gzipOutputStream = new GZIPOutputStream(os)) {
				byte[] buf = new byte[BUFFER];
				int num;
				while ((num = in.read(buf, 0, buf.length)) != -1) {
					gzipOutputStream.write(buf, 0, num);
				}
				// finish writes the gzip trailer and close pushes all bytes to disk before
				// logging, so the logged size of zipFile is that of the complete file.
				gzipOutputStream.finish();
				gzipOutputStream.flush();
				gzipOutputStream.close();
				GVSLogger.w(TAG, "Compress:" + getFormatFileSize(srcFile) + " -> " + getFormatFileSize(zipFile));
			}
		} catch (IOException e) {
			GVSExceptionHandler.handleException(e);
		}
	}
	
	public static String getFileDirs() {
		Context context = GVSApplication.getInstance();
		// The trailing slash lets callers append a file name directly.
		return context.getFilesDir() + "/";
	}
	
	public static boolean poorPerformance() {
		GVSLogger.e(TAG, "poorPerformance:" + getTotalMemory() + ", " + getNumCores());
		// True when total memory from getTotalMemory is at most 1 (GB) and there are at most four
		// cores; both values are read again after logging.
		return getTotalMemory() <= 1 && getNumCores() <= 4;
	}

	public static double getTotalMemory() { 
        String str1 = "/proc/meminfo";//系统内存信息文件 
        long mem_sys = 0; 
        try { 
        	FileReader fr = new FileReader(str1); 
            BufferedReader localBufferedReader = new BufferedReader(fr, 8192); 
            // The first line of /proc/meminfo looks like "MemTotal: N kB", so whitespace splitting
            // puts N at index 1; N kB divided by 1024 twice gives GB, e.g. 2048000 kB gives about
            // 1.95; an IOException leaves 0.0.
            String[] arrayOfString = localBufferedReader.readLine().split("\\s+"); 
            mem_sys = Long.parseLong(arrayOfString[1]); 
            localBufferedReader.close(); 
        } catch (IOException e) {
        	GVSExceptionHandler.handleException(e);
        } 
        return 1.0 * mem_sys / 1024 / 1024;

    } 
	
	public static int getNumCores() {
	    try {
	    	File dir = new File("/sys/devices/system/cpu/");
	        class CpuFilter implements FileFilter {
	            @Override
	            public boolean accept(File pathname) {
	                // Pattern.matches needs the whole name to match, so cpu0 to cpu9 count while
	                // cpu10, cpufreq and cpuidle do not.
	                if(Pattern.matches("cpu[0-9]", pathname.getName())) {
	                    return true;
	                }
	                return false;
	            }      
	        }
	        // A null from listFiles makes files.length throw, which the catch turns into a count
	        // of 1.
	        File[] files = dir.listFiles(new CpuFilter());
	        return files.length;
	    } catch(Exception e) {
	    	GVSExceptionHandler.handleException(e);
	        return 1;
	    }
	}
	
	/**
	 * Fixed sample game JSON with only the id varying; getVideoJson nests it.
	 */
	public static String getGameJson(int idx) {
		return "{\"id\":" + idx + ",\"logoUrl\":\"http://203.0.113.10/static/test_pic/tmp_img_game2.png\",\"gameCategory\":\"" + 
				"测试游戏分类" + "\",\"description\":\"" + 
				"好好的游戏" + "\",\"name\":\"" +
				"测试游戏" + "\"}";
	}
	
	public static String getUserJson(int idx) {
		return "{\"id\":" + idx + ",\"nickname\":\"" + 
				"测试用户" + "\",\"description\":\"" + 
				"天天好生活" + "\",\"avatarUrl\":\"http://203.0.113.10/static/test_pic/tmp_user2_small.png\"}";
	}
	
	/**
	 * userId, gameId and the nested game and user objects all use idx, so their ids agree.
	 */
	public static String getVideoJson(int idx) {
		return "{\"id\":" + idx + ",\"title\":\"" +
				"IOS视频样本" + "\",\"ts\":" + 
				"1413879582" + ",\"status\":" + 
				"1" + ",\"description\":\"" + 
				"IOS录制的测试视频" + "\",\"duration\":100, \"previews\":[{\"imageUrl\":\"http://203.0.113.10/static/test_pic/tmp_img_video.png\", \"offset\":0}],\"userId\":" + idx + 
				",\"gameId\":" + idx + 
				",\"game\":" + getGameJson(idx) +
				",\"user\":" + getUserJson(idx) +
				",\"url\":\"http://media.example/v/iosSample.mp4\"}";
	}
	
	/**
	 * Covers the half-open range [indexF, indexT), adding a comma before every element but the
	 * first: (0, 2) gives {"videos":[video0,video1]}, and indexT <= indexF gives {"videos":[]}.
	 */
	public static String getVideosJson(int indexF, int indexT) {
		String from = "{\"videos\":[";
		for (int i=indexF; i<indexT; i++) {
			if (i != indexF) {
			    from += ",";
			}
			from += getVideoJson(i);
		}
		from += "]}";
		return from;
	}
	
	public static String getCommentJson(int idx) {
		// videoId is fixed at 100, and the content and nested user both use idx.
		return "{\"id\":" + idx + ",\"videoId\":100,\"ts\":" + 
				"1413879582" + ",\"content\":\"" + 
				"评论内容 " + idx + "\",\"user\":" + getUserJson(idx) + "}";
	}
	
	public static GVSComment getComment(int idx) {
		// Parses the sample JSON into the HTTP bean first, then wraps it in the entity type.
		HBComment hbComment = new GsonBuilder().create().fromJson(getCommentJson(idx), HBComment.class);
		return new GVSComment(hbComment);
	}
	
	public static GVSUser getUser(int idx) {
		HBUser hbUser = new GsonBuilder().create().fromJson(getUserJson(idx), HBUser.class);
		return new GVSUser(hbUser);
	}
	
	/**
	 * Same half-open range as getVideosJson; returns an empty list when indexT <= indexF.
	 */
	public static List<GVSComment> getComments(int indexF, int indexT) {
		List<GVSComment> list = new ArrayList<GVSComment>();
		for (int i=indexF; i<indexT; i++) {
			list.add(getComment(i));
		}
		return list;
	}

}
