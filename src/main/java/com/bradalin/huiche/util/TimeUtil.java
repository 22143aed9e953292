/*
 * Converts between epoch times and display strings in the device's default time zone and locale.
 * Most methods take seconds and multiply by 1000 before building a Date; getYYYYMMDDHHMM2 takes
 * milliseconds. The parse methods print a failure and return 0 instead of throwing.
 */
package com.bradalin.huiche.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * timestamp is in epoch seconds. Each bound is strict, so a gap of exactly 86400 s falls into
	 * the hour branch and gives 86400/3600 = "24小时前", while 90000 s gives 90000/86400 = "1天前". A
	 * gap of 60 s or less, or a future timestamp with a negative gap, gives "刚刚".
	 */
	public static String converTime(long timestamp){  
        long currentTime=System.currentTimeMillis()/1000;  
        long timeGap=currentTime-timestamp;//与现在时间相差秒数 
        String timeStr=null; 
        if(timeGap>24*60*60){//1天以上  
            timeStr=timeGap/(24*60*60)+"天前";  
        }else if(timeGap>60*60){//1小时-24小时  
            timeStr=timeGap/(60*60)+"小时前";  
        }else if(timeGap>60){//1分钟-59分钟  
            timeStr=timeGap/60+"分钟前";  
        }else{//1秒钟-59秒钟  
            timeStr="刚刚";  
        }  
        return timeStr;  
    }
	
	public static String getStandardTime(long timestamp){
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日 HH:mm");
		Date time = new Date(timestamp*1000);///因为得到是以秒为单位的，所以要扩大1000倍得到毫秒
		String str = format.format(time); //正常24小时进制
		
		str = format.format(time);
		return str;
		
	}
	
	public static String getStandardTime2(long timestamp){
		SimpleDateFormat format = new SimpleDateFormat("MM月dd日");
		Date time = new Date(timestamp*1000);///因为得到是以秒为单位的，所以要扩大1000倍得到毫秒
		String str = format.format(time);
		
		str = format.format(time);
		return str;
		
	}

	public static String getYYYYMMDD(long second){
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日");
		Date time = new Date(second*1000);///因为得到是以秒为单位的，所以要扩大1000倍得到毫秒
		String str = format.format(time);
		
		str = format.format(time);
		return str;
	}
	
	public static String getYYYYMMDDHHMM(long second){
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日 HH:mm");
		Date time = new Date(second*1000);///因为得到是以秒为单位的，所以要扩大1000倍得到毫秒
		String str = format.format(time); //正常24小时进制
		
		str = format.format(time);
		return str;
	}
	
	/**
	 * After minutes the pattern has SSS, which is milliseconds, so seconds never appear:
	 * 14:05:30.042 ends in "1405042".
	 */
	public static String getYYYYMMDDHHMM2(long millis){
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmSSS");
		Date time = new Date(millis);
		String str = format.format(time); //正常24小时进制
		
		str = format.format(time);
		return str;
	}
	
	public static String getYYYYMMDDHHMM3(long second){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date time = new Date(second*1000);///因为得到是以秒为单位的，所以要扩大1000倍得到毫秒
		String str = format.format(time); //正常24小时进制
		
		str = format.format(time);
		return str;
	}
	
	/**
	 * Parses a yyyy-MM-dd date as local midnight and returns epoch seconds; the int cast wraps
	 * once the value passes Integer.MAX_VALUE seconds.
	 */
	public static int getDateTime(String date){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Long time = Long.valueOf(0);
		try {
			Date dateTime = format.parse(date);
			time = dateTime.getTime()/1000;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time.intValue();
	}
	
	public static long getTimeMilles(String date){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Long time = Long.valueOf(0);
		try {
			Date dateTime = format.parse(date);
			time = dateTime.getTime();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time.longValue();
	}
	
	public static long getTimeMilles(String date, String pattern){
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		Long time = Long.valueOf(0);
		try {
			// Only the first 19 characters are parsed, the length of "yyyy-MM-dd HH:mm:ss", so a
			// trailing fraction such as ".0" is cut off. A null date throws inside the try and
			// gives 0.
			Date dateTime = format.parse(date.length() > 19 ? date.substring(0, 19) : date);
			time = dateTime.getTime();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return time.longValue();
	}
	
	/**
	 * Current epoch seconds, narrowed to int as in getDateTime.
	 */
	public static int getTime(){
		Long time = System.currentTimeMillis()/1000;
		return time.intValue();
	}
	
	/**
	 * Formats now as yyyy-MM-dd and parses the result back, which drops the time of day. The
	 * result is today's local midnight in milliseconds, or 0 if parsing fails.
	 */
	public static long getDateTime2(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Date currTime = new Date(System.currentTimeMillis());
		Long time = Long.valueOf(0);
		try {
			String dateStr = format.format(currTime);
			try {
				Date date = format.parse(dateStr);
				time = date.getTime();
				return time;
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return time;

	}
}
