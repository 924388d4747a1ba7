package com.valdaria.weme;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 로그를 출력한다.
 *
 */
public final class WmLog {

	/** 모든 로그 기록 */
	public static final int VERBOSE = 2;
	
	/** DEBUG 이상의 로그 기록 */
	public static final int DEBUG = 3;
	
	/** INFO 이상의 로그 기록 */
	public static final int INFO = 4;
	
	/** WARN 이상의 로그 기록 */
	public static final int WARN = 5;
	
	/** ERROR 이상의 로그 기록 */
	public static final int ERROR = 6;
	
	/** ASSERT 이상의 로그 기록 */
	public static final int ASSERT = 7;
	
    /**
     * Defaults to ERROR, so only ERROR and ASSERT reach logcat until setLoggingLevel lowers the
     * threshold.
     */
    private static int loggingLevel = ERROR;
    
    /**
     * Guarded by synchronizing on the list itself; every add, remove and iteration locks it, so
     * the field must stay the same object.
     */
    private static List<WmLoggingEventListener> loggingEventListenerList = new ArrayList<WmLoggingEventListener>();

    private WmLog() {
    }

    /**
     * Loggin 이벤트를 callback 한다.
     * 
     */
	public interface WmLoggingEventListener {
    	/**
    	 * Called on a fresh background thread for every log call, whatever the logging level, so
    	 * implementations must not touch UI directly.
    	 */
    	public void onLog(int loggingLevel, String tag, String msg, Throwable tr);
	}
    
    /**
     * 로그 레벨을 설정한다. 설정된 로그 레벨보다 낮은 로그는 출력하지 않는다.
     * 
     * @param level WmLog.VERBOSE, WmLog.DEBUG, WmLog.INFO, WmLog.WARN, WmLog.ERROR, WmLog.ASSERT 중 하나
     */
    public static void setLoggingLevel(int level) {
        // Accepts only 2 through 7; for example, 1 or 8 throws instead of silently muting or
        // flooding the log.
        if (level < VERBOSE || level > ASSERT) {
            throw new IllegalArgumentException("Level: " + level);
        }
        loggingLevel = level;
    }

    /**
     * 설정된 로그 레벨을 반환한다.
     * 
     * @return 설정된 로그 레벨
     */
    public static int getLoggingLevel() {
        return loggingLevel;
    }

    /**
     * A message is printed when its level is at or above the threshold; with the threshold at WARN
     * (5), INFO (4) is dropped and ERROR (6) is printed.
     */
    private static boolean isLoggable(int level) {
        return level >= WmLog.loggingLevel;
    }


    /**
     * <code>VERBOSE</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     */
    public static void v(String tag, String msg) {
        if (isLoggable(VERBOSE)) {
            Log.v(tag, msg);
        }
        // Listeners are notified even when the message was filtered out above, so they see every
        // level.
        notifyLoggingEvent(VERBOSE, tag, msg, null);
    }

    /**
     * <code>VERBOSE</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     * @param tr 함께 출력할 예외
     */
    public static void v(String tag, String msg, Throwable tr) {
        if (isLoggable(VERBOSE)) {
            Log.v(tag, msg, tr);
        }
        notifyLoggingEvent(VERBOSE, tag, msg, tr);
    }

    /**
     * <code>DEBUG</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     */
    public static void d(String tag, String msg) {
        if (isLoggable(DEBUG)) {
            Log.d(tag, msg);
        }
        notifyLoggingEvent(DEBUG, tag, msg, null);
    }

    /**
     * <code>DEBUG</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     * @param tr 함께 출력할 예외
     */
    public static void d(String tag, String msg, Throwable tr) {
        if (isLoggable(DEBUG)) {
            Log.d(tag, msg, tr);
        }
        notifyLoggingEvent(DEBUG, tag, msg, tr);
    }

    /**
     * <code>INFO</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     */
    public static void i(String tag, String msg) {
        if (isLoggable(INFO)) {
            Log.i(tag, msg);
        }
        notifyLoggingEvent(INFO, tag, msg, null);
    }

    /**
     * <code>INFO</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     * @param tr 함께 출력할 예외
     */
    public static void i(String tag, String msg, Throwable tr) {
        if (isLoggable(INFO)) {
            Log.i(tag, msg, tr);
        }
        notifyLoggingEvent(INFO, tag, msg, tr);
    }

    /**
     * <code>WARN</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     */
    public static void w(String tag, String msg) {
        if (isLoggable(WARN)) {
            Log.w(tag, msg);
        }
        notifyLoggingEvent(WARN, tag, msg, null);
    }

    /**
     * <code>WARN</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     * @param tr 함께 출력할 예외
     */
    public static void w(String tag, String msg, Throwable tr) {
        if (isLoggable(WARN)) {
            Log.w(tag, msg, tr);
        }
        notifyLoggingEvent(WARN, tag, msg, tr);
    }

    /**
     * <code>ERROR</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     */
    public static void e(String tag, String msg) {
        if (isLoggable(ERROR)) {
            Log.e(tag, msg);
        }
        notifyLoggingEvent(ERROR, tag, msg, null);
    }

    /**
     * <code>ERROR</code> 레벨의 로그를 출력한다.
     * 
     * @param tag 로그 태그
     * @param msg 출력할 메시지
     * @param tr 함께 출력할 예외
     */
    public static void e(String tag, String msg, Throwable tr) {
        if (isLoggable(ERROR)) {
            Log.e(tag, msg, tr);
        }
        notifyLoggingEvent(ERROR, tag, msg, tr);
    }

	/**
	 * Starts one new thread per log call, so listener callbacks can arrive out of order relative
	 * to each other and to logcat.
	 */
	private static void notifyLoggingEvent(final int loggingLevel, final String tag,
			final String msg, final Throwable tr) {
		new Thread() {
			@Override
			public void run() {
				// Holding the list lock during callbacks means a listener that adds or removes
				// listeners from another thread blocks until iteration ends. A copy is iterated, so
				// a listener may add or remove listeners from its own callback.
				synchronized (loggingEventListenerList) {
					for (WmLoggingEventListener loggingEventListener : new ArrayList<WmLoggingEventListener>(loggingEventListenerList)) {
						loggingEventListener.onLog(loggingLevel, tag, msg, tr);
					}
				}
			}
		}.start();
	}
	
	/**
	 * LoggingEvent를 수신 대기하는 이벤트 리스너를 등록한다.
	 * 
	 * @param loggingEventListener 등록할 이벤트 리스너
	 */
	public static void addLoggingEventListener(WmLoggingEventListener loggingEventListener) {
		synchronized (loggingEventListenerList) {
			loggingEventListenerList.add(loggingEventListener);
		}
	}

	/**
	 * LoggingEvent를 수신 대기하는 이벤트 리스너를 삭제한다.
	 * 
	 * @param loggingEventListener 삭제할 이벤트 리스너
	 */
	public static void removeLoggingEventListener(WmLoggingEventListener loggingEventListener) {
		synchronized (loggingEventListenerList) {
			// Removes only the first matching entry; a listener added twice must be removed twice.
			loggingEventListenerList.remove(loggingEventListener);
		}
	}
}
