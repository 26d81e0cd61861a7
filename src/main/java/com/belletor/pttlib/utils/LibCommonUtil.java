/*
 * Static helpers for a push-to-talk library: they check ID, password and nickname strings, look up
 * package version and label, report network and Wi-Fi state, detect the phone's ROM, handle files,
 * build a salted password code and measure distance on the globe. The only shared state is one
 * SecureRandom plus the ROM property-key constants. ROM detection runs isHuaweiPhone, then
 * getSystem, then getSystemProperty. getExtraEncString chains getRandomStr, MD5 and toHex. The
 * other methods stand alone and need no call order.
 */
package com.belletor.pttlib.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

import com.belletor.pttlib.LibConstants;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.regex.Pattern;

public class LibCommonUtil {
	
	/**
	 * Shared by generateRandomStr and getRandomStr, so both draw from one strong generator instead
	 * of creating one per call.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Accepts only digit strings whose value lies in 10000..99998; "99999" fails because the upper
	 * bound is exclusive. A digit string too long for an int makes parseInt throw, and the catch
	 * leaves b false.
	 */
	public static boolean validEntId(String string, Context context) {
		if (string == null)
			return false;
		// The digits-only check runs before parseInt, so signs, spaces and the empty string are
		// rejected without reaching it.
		if (!string.matches("\\d+"))
			return false;
        boolean b = false;
	    try {
	    	int i = Integer.parseInt(string);
	    	b = (i>=10000 && i<99999);
	    } catch (Exception ex) {
	    }
		return b;
	}
	
	/**
	 * Same rule as validEntId: a digit string in 10000..99998, with overflowing input caught and
	 * reported as invalid.
	 */
	public static boolean validUserId(String string, Context context) {
		if (string == null)
			return false;
		if (!string.matches("\\d+"))
			return false;
        boolean b = false;
	    try {
	    	int i = Integer.parseInt(string);
	    	b = (i>=10000 && i<99999);
	    } catch (Exception ex) {
	    }
		return b;
	}
	
	/**
	 * The whole password rule lives in the LibConstants.EX_PASSWORD pattern; null yields false
	 * through matchPattern.
	 */
	public static boolean validPwd(String string) {
		return matchPattern(string, LibConstants.EX_PASSWORD);
	}
	
	public static boolean validName(String string) {
		// The pattern is checked first, so a null name returns false there and short-circuits
		// before string.length() runs.
		return matchPattern(string, LibConstants.EX_NICK) && string.length()<=LibConstants.NAME_MAX_LENGTH;
	}
	
	/**
	 * Whole-string match, not a search: the entire input must fit the pattern. Null returns false,
	 * and the pattern is compiled again on every call.
	 */
	private static boolean matchPattern(String string, String pattern) {
		if (string == null)
			return false;
		Pattern p = Pattern.compile(pattern);
		return p.matcher(string).matches();
	}
	
	/**
	 * Falls back to 1 when the package manager cannot find this package.
	 */
	public static int getSdkVersionCode(Context context) {
		int ver = 1;
		try {
			return ver = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}
	
	/**
	 * Prefixes the manifest versionName with "V", so "1.2" becomes "V1.2"; returns the empty
	 * string if the package lookup fails.
	 */
	public static String getSdkVersionName(Context context) {
		String ver = "";
		try {
			return ver = "V"+context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}
	
	/**
	 * 当前网络状态
	 * @param context
	 */
	public static LibConstants.NETWORK_STATE getNetworkState(Context context) {
		// Returns WIFI only for a connected Wi-Fi network and MOBILE for any other connected type.
		// It returns DISCONNECT when the service or active network is missing, when the network is
		// not connected, or when any exception occurs.
		try {
			ConnectivityManager connManager = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE));
			if (connManager != null) {
				NetworkInfo nwInfo = connManager.getActiveNetworkInfo();
				if(nwInfo!=null&&nwInfo.isAvailable()){
					// Both isConnected and the CONNECTED state must hold, so a network that is
					// still connecting is reported as DISCONNECT.
					if(nwInfo.isConnected()&&nwInfo.getState()==NetworkInfo.State.CONNECTED){
						if(nwInfo.getType()==ConnectivityManager.TYPE_WIFI)
							return LibConstants.NETWORK_STATE.WIFI;
						else
							return LibConstants.NETWORK_STATE.MOBILE;
					}
				}
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return LibConstants.NETWORK_STATE.DISCONNECT;
	}
	
	/**
	 * Returns the IPv4 address packed into an int exactly as the connection info reports it;
	 * turning it into dotted form is left to the caller.
	 */
	public static int wifiIp(Context context){  
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);  
        return wm.getConnectionInfo().getIpAddress();
    }
	
	/**
	 * 生成指定长度的随机字符串（字符不重复）
	 * @param iLength
	 */
	public static String generateRandomStr(int iLength) {
		// Each picked character is stripped from the pool with replaceAll, so no character repeats
		// in the result. Asking for more characters than the pool holds leaves it empty, and
		// nextInt(0) then throws IllegalArgumentException.
		String sRand = "";
		String chars = "0123456789abcdefghigklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int i = 0; i < iLength; i++) {
			String rand = String.valueOf(chars
				.charAt(RANDOM.nextInt(chars.length())));
			sRand += rand;
			chars = chars.replaceAll(rand, "");
		}
		return sRand;
	}
	
	//将16进制字符串转化为普通字符串
	public static String hexStr2Str(String hexStr)
	{
		// Each output byte is the high digit times 16 plus the low digit, both looked up in this
		// lowercase table: "4a" gives 4*16+10 = 74. With an odd-length input the last character is
		// dropped, because the array length is halved.
		String str = "0123456789abcdef";
		//将16进制字符串转换为char数组
		char[] hexs = hexStr.toCharArray();
		//把一个byte类型分为两位,所以需要的数组长度为字符串长度除2
		byte[] bytes = new byte[hexStr.length() / 2];
		int n;
		for (int i = 0; i < bytes.length; i++)
		{
			n = str.indexOf(hexs[2 * i]) * 16;
			n += str.indexOf(hexs[2 * i + 1]);
			// The mask keeps the low 8 bits; the final new String decodes the bytes with the
			// platform default charset.
			bytes[i] = (byte) (n & 0xff);
		}
		//将byte数组转换为字符串
		return  new String(bytes);
	}
	
	
	  /**
	   * 获取应用程序名称
	   */
	  public static String getAppName(Context context) {
	    // Resolves the label through its string resource id and returns null if this package is
	    // not found.
	    try {
	      PackageManager packageManager = context.getPackageManager();
	      PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
	      int labelRes = packageInfo.applicationInfo.labelRes;
	      return context.getResources().getString(labelRes);
	    } catch (PackageManager.NameNotFoundException e) {
	      e.printStackTrace();
	    }
	    return null;
	  }
	  
	  	/**
	  	 * 检测是否是华为手机。
	  	 */
	  public static boolean isHuaweiPhone() {
		  // 第一步：厂商标识认定
		  boolean isBrandCorrect = false;
		  // A brand or manufacturer starting with the uppercase prefix is enough; otherwise the
		  // ROM properties are checked through getSystem.
		  if ((Build.BRAND != null && Build.BRAND.startsWith("HUAWEI")) ||
				(Build.MANUFACTURER != null && Build.MANUFACTURER.startsWith("HUAWEI"))) {
					isBrandCorrect = true;
				}
		  if (isBrandCorrect) {
			  return true;
		  }
		  
		  // 第二步：系统标识认定
			String system = getSystem();
			// Of the tokens getSystem can return, only SYS_EMUI makes this true.
			if (system != null && system.equals(SYS_EMUI)) {
				return true;
			}
			
		  return false;
	  }
	  
	  /**
	   * Property keys that mark each ROM; getSystem picks a ROM as soon as any one of its keys is
	   * non-empty or present in build.prop.
	   */
	  private static final String KEY_EMUI_API_LEVEL = "ro.build.hw_emui_api_level";
	  private static final String KEY_EMUI_VERSION = "ro.build.version.emui";
	  private static final String KEY_EMUI_CONFIG_HW_SYS_VERSION = "ro.confg.hw_systemversion";
	  
	  /**
	   * Result tokens returned by getSystem, which returns "" when no ROM matches.
	   */
	  public static final String SYS_EMUI = "sys_emui";
	  
	  private static final String KEY_MIUI_VERSION_CODE = "ro.miui.ui.version.code";
	  private static final String KEY_MIUI_VERSION_NAME = "ro.miui.ui.version.name";
	  private static final String KEY_MIUI_INTERNAL_STORAGE = "ro.miui.internal.storage";
	  
	  public static final String SYS_MIUI = "sys_miui";
	  public static final String SYS_FLYME = "sys_flyme";
	  
	  /**
	   * Probes in a fixed order, MIUI, then EMUI, then Flyme, so a build carrying both MIUI and
	   * EMUI keys reports MIUI. Above API 25 the properties come from SystemProperties through
	   * reflection; at or below it, /system/build.prop is parsed directly. A miss or an error
	   * yields the empty string.
	   */
	  private static String getSystem() {
	    if (Build.VERSION.SDK_INT > 25) {
	      if (!TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_CODE, ""))
	          || !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_VERSION_NAME, ""))
	          || !TextUtils.isEmpty(getSystemProperty(KEY_MIUI_INTERNAL_STORAGE, ""))) {
	        return SYS_MIUI;
	      } else if (!TextUtils.isEmpty(getSystemProperty(KEY_EMUI_API_LEVEL, ""))
	          || !TextUtils.isEmpty(getSystemProperty(KEY_EMUI_VERSION, ""))
	          || !TextUtils.isEmpty(getSystemProperty(KEY_EMUI_CONFIG_HW_SYS_VERSION, ""))) {
	        return SYS_EMUI;
	      } else if (getMeizuFlymeOSFlag().toLowerCase().contains("flyme")) {
	        return SYS_FLYME;
	      }
	      return "";
	    } else {
	      // Try-with-resources closes the build.prop stream on every path, including the early
	      // returns below.
	      try (FileInputStream in = new FileInputStream(new File(Environment.getRootDirectory(), "build.prop"))) {
	        Properties properties = new Properties();
	        properties.load(in);
	        if (properties.getProperty(KEY_MIUI_VERSION_CODE, null) != null
	            || properties.getProperty(KEY_MIUI_VERSION_NAME, null) != null
	            || properties.getProperty(KEY_MIUI_INTERNAL_STORAGE, null) != null) {
	          return SYS_MIUI;
	        } else if (properties.getProperty(KEY_EMUI_API_LEVEL, null) != null
	            || properties.getProperty(KEY_EMUI_VERSION, null) != null
	            || properties.getProperty(KEY_EMUI_CONFIG_HW_SYS_VERSION, null) != null) {
	          return SYS_EMUI;
	        } else if (getMeizuFlymeOSFlag().toLowerCase().contains("flyme")) {
	          return SYS_FLYME;
	        }
	        return "";
	      } catch (final IOException e) {
	        e.printStackTrace();
	        return "";
	      } catch (Throwable e) {
	      }
	    }

	    // Reached only when the Throwable catch swallows a non-IO failure during the build.prop
	    // read.
	    return "";
	  }

	  //get the os flag
	  private static String getMeizuFlymeOSFlag() {
	    // The empty default keeps toLowerCase in getSystem from working on a missing value.
	    return getSystemProperty("ro.build.display.id", "");
	  }

	  //reads a hidden system property via reflection
	  private static String getSystemProperty(String propName, String defaultValue) {
	    String value = defaultValue;
	    try {
	      // SystemProperties is hidden from the public SDK, so it is looked up by name. Its
	      // get(key, default) is static, so the receiver passed to invoke is ignored. Any
	      // reflection failure leaves the caller's default in place.
	      Class<?> clz = Class.forName("android.os.SystemProperties");
	      Method method = clz.getMethod("get", String.class, String.class);
	      value = (String) method.invoke(clz, propName, defaultValue);
	    } catch (Exception e) {
	    }
	    return value;
	  }

	/**
	 * 字符串转换成byte[]
	 * 
	 * @param data
	 */
	public static byte[] strToByteArray(String data) {
		// Null passes through as null; otherwise the string is encoded with the platform default
		// charset.
		if (data == null) {
			return null;
		}
		return data.getBytes();
	}
	
	/**
	 * 应用数据存放目录
	 */
	public static String getAppDir() {
		// Returns a path string ending in a slash, so callers can append file names directly; the
		// directory is not created here.
		return Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/ToDisp/";
	}
	
	/**
	 * 递归删除文件夹
	 * 
	 * @param dir
	 */
	public static boolean deleteDir(File dir) {
	    // Depth-first: children are deleted before their parent, and the first child that fails
	    // aborts the walk with false, leaving the rest on disk. A plain file skips the loop and is
	    // deleted directly.
	    if (dir.isDirectory()) {
	        String[] children = dir.list();
	        for (int i=0; i<children.length; i++) {
	            boolean success = deleteDir(new File(dir, children[i]));
	            if (!success) {
	                return false;
	            }
	        }
	    }
	    // 目录此时为空，可以删除
	    return dir.delete();
	}
	
	/**
	 * 文件转[]
	 * @param path
	 */
	public static byte[] fileToBytes(final String path) {
		// Returns null for a null or empty path, a missing file or any read error; otherwise the
		// whole file is read into memory in 1 KB chunks.
		if(path==null||path.length()==0) return null;
		File file = null;
		FileInputStream in;
		ByteArrayOutputStream out;
		byte[] data;
		try {
			file = new File(path);
			in = new FileInputStream(file);
			out = new ByteArrayOutputStream();
			data = new byte[1024];
			
			int count = -1;
			while(( count = in.read(data)) != -1){
			   out.write(data, 0, count);
			}
				
			// Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
			// buffered data after close.
			in.close();
			out.close();
			return out.toByteArray();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 密码扩展码
	 */
	public static String getExtraEncString(String pwd) {
		// The result is 24 characters: 8 random salt characters, then the first 16 uppercase hex
		// digits of MD5(salt + pwd). A checker can split off the first 8 characters and recompute
		// the hash to compare.
		String extra = getRandomStr(8);
		String extraCode = extra + MD5(extra + pwd).substring(0, 16);
		return extraCode;
	}
	
	/**
	 * 生成指定长度的随机字符串（字符不重复）
	 * @param iLength
	 */
	public static String getRandomStr(int iLength) {
		String sRand = "";
		String chars = "0123456789abcdefghigklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
		for (int i = 0; i < iLength; i++) {
			String rand = String.valueOf(chars
				.charAt(RANDOM.nextInt(chars.length())));
			sRand += rand;
			chars = chars.replaceAll(rand, "");
		}
		return sRand;
	}
	
	/**
	 * Hashes the UTF-8 bytes and returns 32 uppercase hex digits; a missing algorithm or charset
	 * is rethrown as an unchecked exception.
	 */
	private static String MD5(String inStr) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(
					inStr.getBytes("utf-8")));
		} catch (Exception e) {
			throw new RuntimeException(e); // shouldn't happen
		}
	}
	
	/**
	 * Writes two digits per byte, high nibble first. The mask after the shift undoes sign
	 * extension: byte 0xAB is -85, -85 >> 4 is -6, and -6 & 0x0f is 10, giving "A"; then 0xAB &
	 * 0x0f gives "B".
	 */
	private static String toHex(byte[] bytes) {
		char[] hexDigits = "0123456789ABCDEF".toCharArray();
		StringBuilder ret = new StringBuilder(bytes.length * 2);
		for (int i = 0; i < bytes.length; i++) {
			ret.append(hexDigits[(bytes[i] >> 4) & 0x0f]);
			ret.append(hexDigits[bytes[i] & 0x0f]);
		}
		return ret.toString();
	}
	
	/**
	 * Degrees to radians, so 180 becomes π.
	 */
	private static double rad(double d) {
		return d * Math.PI / 180.00;
	}
	/**
	 * Equatorial radius of the WGS 84 ellipsoid in meters, so calcDistance returns meters on a
	 * sphere of that radius.
	 */
	static final private double EARTH_RADIUS = 6378137.0;
	/**
	 * 计算两点间距离
	 * @param curLng 当前点经度
	 * @param curLat 当前点纬度
	 * @param tarLng 目标点经度
	 * @param tarLat 目标点纬度
	 */
	public static double calcDistance(double curLng,double curLat,double tarLng,double tarLat) {
		
		double radLat1 = rad(curLat);
		double radLat2 = rad(tarLat);
		double a = radLat1-radLat2;
		double b = rad(curLng) - rad(tarLng);
		// Haversine formula for the central angle. For two points one degree of latitude apart on
		// the same meridian, a = 0.0174533 rad and b = 0, so s = 2·asin(sin(a/2)) = a, which times
		// the radius is about 111319.49 m.
		double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2)));
		s = s * EARTH_RADIUS;
		// Rounds to four decimal places, a tenth of a millimeter.
		s = Math.round(s * 10000) / 10000.0;
		return s;
	}
	

    /**
     * Copies through a 5 KB buffer and overwrites any existing target. It returns true whenever
     * the copy finishes; open, read and write failures come out as the thrown IOException rather
     * than false.
     */
    public  static boolean copyFile(File src, File target) throws IOException 
    { 
        FileInputStream fi = new FileInputStream(src); 
        BufferedInputStream in = new BufferedInputStream(fi); 
 
        FileOutputStream fo = new FileOutputStream(target); 
        BufferedOutputStream out = new BufferedOutputStream(fo); 
 
        byte[] b = new byte[5 * 1024];//5K大小的文件缓冲区
        int c; 
        while((c = in.read(b)) != -1) 
            out.write(b, 0, c); 
 
        // Flushing before close pushes the last partial buffer into the file; the buffered
        // wrappers are closed before the raw streams they wrap.
        out.flush();//write buffer to file 
        in.close(); 
        out.close(); 
        fo.close(); 
        fi.close(); 
        return true; 
    } 
    
    /**
     * With infinite repeat, the fade keeps running until the caller cancels or clears the
     * animation on its view.
     */
    public static Animation createTalkingAnimation() {
		AlphaAnimation animation = new AlphaAnimation(1.0F, 0.2F);
		animation.setDuration(300L);
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		// Alpha fades 1.0 to 0.2 and back, 300 ms each way, a 600 ms cycle.
		animation.setRepeatMode(Animation.REVERSE);
		return animation;
    }
}
