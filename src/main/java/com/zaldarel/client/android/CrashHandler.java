/*
 * Handles uncaught exceptions by building one text report from the stack trace plus device and
 * firmware fields read from Build. It opens ErrorActivity with the report in the "errorMessage"
 * extra, started from the stored activity, and then ends the process.
 */
package com.zaldarel.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

/*
 * Implementation of crash handling: shows the error details in ErrorActivity.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler { 
  	 

 	/**
 	 * Serves only as the context for launching ErrorActivity, and is held for the handler's whole
 	 * lifetime.
 	 */
 	private final Activity activity;
 	private final String newline = "\n"; 
 	
 	public CrashHandler(Activity activity) { 
 		this.activity = activity; 
 	}//CrashHandler 
 	 
 	@Override
 	public void uncaughtException(Thread thread, Throwable exception) { 
 		//get stacktrace info
 		final Writer result = new StringWriter(); 
 		final PrintWriter printWriter = new PrintWriter(result); 
 		exception.printStackTrace(printWriter); 
 		String err = result.toString(); 
 		//device info
 		String brand = Build.BRAND; 
 		String device = Build.DEVICE; 
 		String model = Build.MODEL; 
 		String id = Build.ID; 
 		String product = Build.PRODUCT; 
 		//system info
 		String sdk = Build.VERSION.SDK; 
 		String release = Build.VERSION.RELEASE; 
 		String incremental = Build.VERSION.INCREMENTAL; 
 		//create comprehensive error message
 		String finalMessage = "************ CAUSE OF ERROR ************\n\n" + err + 
 				"\n************ DEVICE INFORMATION ***********" + 
 				"\nBrand: " + brand + 
 				"\nDevice: " + device + 
 				"\nModel: " + model + 
 				"\nId: " + id + 
 				"\nProduct: " + product + 
 				"\n\n************ FIRMWARE ************" + 
 				"\nSDK: " + sdk + 
 				"\nRelease: " + release + 
 				"\nIncremental: " + incremental + newline;
 		// The report travels in the intent because this process is killed right after.
 		// System.exit(10) runs only if killProcess has not already ended the process.
 		Intent intent = new Intent(activity, ErrorActivity.class);
 		intent.putExtra("errorMessage", finalMessage);	
 		activity.startActivity(intent);
 		android.os.Process.killProcess(android.os.Process.myPid());
 		System.exit(10);
 	}//uncaughtException
 	 
}//CrashHandler
