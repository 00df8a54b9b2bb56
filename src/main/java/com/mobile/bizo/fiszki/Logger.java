/*
 * Thin wrapper around Android's Log with one method per level, with and without a throwable; each
 * call forwards only when isEnabled returns true. isEnabled reads the compile-time constant
 * LOG_ENABLED, which is false here, so as shown every call is dropped.
 */
package com.mobile.bizo.fiszki;

import android.util.Log;

public class Logger {
	/**
	 * All logging through this class is forwarded only while this is true.
	 */
	public static final boolean LOG_ENABLED = false;
    
    public static void v(String tag, String message) {
    	if(isEnabled()) {
    		Log.v(tag, message);
    	}
    }
    
    public static void i(String tag, String message) {
        if(isEnabled()) {
            Log.i(tag, message);
        }        
    }
    
    public static void d(String tag, String message) {
        if(isEnabled()) {
            Log.d(tag, message);
        }        
    }
    
    public static void w(String tag, String message) {
        if(isEnabled()) {
            Log.w(tag, message);
        }        
    }
    
    public static void e(String tag, String message) {
        if(isEnabled()) {
            Log.e(tag, message);
        }        
    }
    
    public static void v(String tag, String message, Throwable exception) {
        if(isEnabled()) {
            Log.v(tag, message, exception);
        }        
    }
    
    public static void i(String tag, String message, Throwable exception) {
        if(isEnabled()) {
            Log.i(tag, message, exception);
        }        
    }
    
    public static void d(String tag, String message, Throwable exception) {
        if(isEnabled()) {
            Log.d(tag, message, exception);
        }        
    }
    
    public static void w(String tag, String message, Throwable exception) {
        if(isEnabled()) {
            Log.w(tag, message, exception);
        }        
    }
    
    public static void e(String tag, String message, Throwable exception) {
        if(isEnabled()) {
            Log.e(tag, message, exception);
        }        
    }

    /**
     * The single gate checked by every logging method.
     */
    public static boolean isEnabled() {
        return LOG_ENABLED;
    }
}
