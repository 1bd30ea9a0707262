package com.landaria.utils;

import android.content.Context;
import android.util.Log;
import android.util.MalformedJsonException;
import android.widget.Toast;

import com.android.volley.Request;

public class UDebug {
	
	private static final String TAG = UString.makeTag( UDebug.class );

	/**
	 * Tells whether TEST variables (such as test in-app payments) should be used
	 * @return To know if we can use TEST variables or not
	 */
	private static final boolean USE_TEST_PAYMENTS = true;
	/**
	 * The isDebuggable call has no effect on the result; test payments depend only on the
	 * constant.
	 */
	public static boolean useTestPayments() {
		isDebuggable();
		return USE_TEST_PAYMENTS;
	}

	public static final void forceCrash( String crashMessage ) {
		throw new IllegalArgumentException( crashMessage );
	}
	
	/**
	 * Returns the current stack trace as a string.
	 */
	public static String getStackTrace()
	{
		// A fresh Exception captures the caller's stack without throwing it.
		return Log.getStackTraceString( new Exception() );
	}

	/**
	 * Print the current stack trace, in debug mode only.
	 */
	public static void printStackTrace()
	{
		if( isDebuggable() ) {
			final String stackTrace = Log.getStackTraceString( new Exception() );
			System.out.println( stackTrace );
		}
	}

	/**
	 * Print the stack trace of the given throwable, in debug mode only.
	 * 
	 * @param throwable : the throwable to print
	 */
	public static void printExceptionStackTrace( Throwable throwable)
	{
		if( throwable != null ) {
			if( isDebuggable() ) {
				System.out.println( "============= STACK TRACE (start)" );
				throwable.printStackTrace();
				System.out.println( "============= STACK TRACE (end)" );
			}
		}
	}

	/**
	 * short Toast
	 */
	public static void toastShort( Context context, CharSequence txt ) {
		if( isDebuggable() ) {
			Toast toast = Toast.makeText( context, txt, Toast.LENGTH_SHORT );
			toast.show();
		}
	}
	/**
	 * long Toast
	 */
	public static void toastLong( Context context, CharSequence txt ) {
		if( isDebuggable() ) {
			Toast toast = Toast.makeText( context, txt, Toast.LENGTH_LONG );
			toast.show();
		}
	}

	public static void log( CharSequence txt ) {
		if( isDebuggable() ) {
				Log.d( "System.out", "=== " + txt );
		}
	}
	
	public static void oups( CharSequence txt ) {
		if( isDebuggable() ) {
				System.out.println( "=== OUPS :: " + txt );
		}
	}
	
	/**
	 * Hard-wired to false, so every debug-gated print and toast in this class is skipped.
	 */
	public static boolean isDebuggable() {
		return false;
	}
	
	public static boolean isDebuggableNotChangeable() {
		return false;
	}
	
	/**
	 * Get the size of allocated memory in the current heap (java)
	 * @return full info about allocated / used memory
	 */
	public static String getUsedMemorySize() {
		String memInfos = "N/A";
		// Get the runtime
		try {
			Runtime rt = Runtime.getRuntime();

			// Calculate the used heap size in megabytes
			long allocated = rt.totalMemory();
			long free   = rt.freeMemory();
			long used   = allocated - free;

			// Integer division runs before the float cast, so values are whole MB rounded down;
			// e.g. 1,572,864 bytes prints 1.0 MB.
			memInfos = "Total: " + (float) (allocated / 1048576L) + " MB\nFree:  " + (float) (free / 1048576L)
					+ " MB\nUsed:  " + (float) (used / 1048576L) + " MB";

		} catch( Exception e ) {
			// Always printed, then printed again through the debug-gated helper.
			e.printStackTrace();
			printExceptionStackTrace( e );
		}
		return memInfos;
	}

	public static <T> void logWsRequest( Request<T> request ) {
		StringBuilder sb = new StringBuilder();
		sb.append( "=================================================== WS start =================================================" ).append('\n');
		sb.append( wsMethodI2S(request.getMethod()) ).append(' ').append( request.getUrl() ).append( '\n' );
		try {
			byte[] body = request.getBody();
			// The body is decoded as UTF-8; a body in another charset may log garbled text.
			if(body != null) { sb.append( new String( body, "UTF-8" ) ).append( '\n' ); }
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		// Logged unconditionally, unlike the other helpers, including the full body and a stack
		// trace per request.
		sb.append( Log.getStackTraceString( new Exception() ) );
		sb.append( "\n=================================================== WS end ===================================================\n" );
		Log.d( "bipfun.WS", sb.toString() );
	}

	/**
	 * Turns Volley method codes into names; any other code logs as UNKNOWN.
	 */
	private static String wsMethodI2S( int httpMethod ) {
		switch (httpMethod) {
			case Request.Method.GET: return "GET";
			case Request.Method.DELETE: return "DELETE";
			case Request.Method.POST: return "POST";
			case Request.Method.PUT: return "PUT";
			case Request.Method.HEAD: return "HEAD";
			case Request.Method.OPTIONS: return "OPTIONS";
			default: return "UNKNOWN";
		}
	}

	public static void generateException( String exceptionMsg ) throws MalformedJsonException {
		throw new MalformedJsonException( exceptionMsg );
	}

}
