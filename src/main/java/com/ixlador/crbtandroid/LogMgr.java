/*
 * Routes every log call through ExternalNotify on the "logCB" or "errorCB" channel, and, when
 * ExternalNotify.isUnity() is false, also writes to a java.util.logging file logger and optionally
 * to Logcat and an on-screen EditText. setLogPath must run before any variant that calls
 * logger.info, since the logger is created only there. console and activity are set by callers and
 * must both be non-null for screen output.
 */
package com.ixlador.crbtandroid;

import android.app.Activity;
import android.util.Log;
import android.widget.EditText;

import com.ixlador.crbtandroid.SpecificBT.Utilities.ExternalNotify;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LogMgr
{
	public static boolean consoleAppend;
	public static EditText console ;
	public static Activity activity;
	private static Logger logger;
	private static String tag="CRBTAndroid";
	public static void setLogPath(String logPath) {

		if (ExternalNotify.isUnity()) {
			return;
		}

		// Each line becomes the date, time, message and any throwable text, followed by a newline.
		System.setProperty("java.util.logging.SimpleFormatter.format",
				"%1$tF %1$tT %5$s%6$s%n");

		// The handler is created once, so later calls with a different path keep writing to the
		// first file.
		if (logger == null) {
			logger = Logger.getLogger("IxlaDor Log");
			FileHandler fh;

			try {
				fh = new FileHandler(logPath);
				logger.addHandler(fh);
				fh.setFormatter(new SimpleFormatter());
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	//log with error type
	public static void log(String msg, int error_e_c, String stackError) {
		// For example, msg "Timeout", code 3 and stackError "" are sent as "Timeout #$_e_c_3 - ".
		ExternalNotify.sendMessage("errorCB", appendError(msg, error_e_c, stackError));

		if (ExternalNotify.isUnity()) {

			return;
		}

		logger.info(msg);
		Log.e(tag, msg + " " + stackError);
	}

	public static void log(String msg, int error_e_c) {
		ExternalNotify.sendMessage("errorCB", appendError(msg, error_e_c, ""));
		if (ExternalNotify.isUnity()) {

			return;
		}

		logger.info(msg);
		Log.e(tag, msg);
	}

	//logging without error type
	public static void log(String msg, boolean error) {
		if(error){
			ExternalNotify.sendMessage("logCB", msg);
		}
		if (ExternalNotify.isUnity()) {

			return;
		}

		logger.info(msg);
		log(msg);
	}

	/**
	 * Only notifies; nothing is written to the file logger.
	 */
	public static void log(String msg) {
		ExternalNotify.sendMessage("logCB", msg);
	}

	//log without error type

	public static void logConsole(String msg){
		ExternalNotify.sendMessage("logCB", msg);
		if (ExternalNotify.isUnity()) {

			return;
		}
		logger.info(msg);
	}

	//log console with error type
	public static void logConsole(String msg, int error_e_c) {
		ExternalNotify.sendMessage("logCB", msg);
		if (ExternalNotify.isUnity()) {

			return;
		}
		logger.info(msg);
		// The message also goes to "errorCB" with its code and is written to the file logger again
		// by log.
		log(msg, error_e_c);
		consoleLog(msg);
	}

	//log console with error type
	public static void logConsole(String msg, int error_e_c, String stackError) {
		ExternalNotify.sendMessage("logCB", msg);
		if (ExternalNotify.isUnity()) {

			return;
		}
		logger.info(msg);
		log(msg, error_e_c, stackError);
		consoleLog(msg);
	}

	/**
	 * The timestamp is taken on the calling thread, while the EditText is changed only inside
	 * runOnUiThread. In append mode the newest entry is put in front of the existing text with no
	 * separator.
	 */
	private static void consoleLog(final String msg) {

		if (ExternalNotify.isUnity()) {

			return;
		}

		if (console != null && activity != null)
		{
			logger.info(msg);
			if(consoleAppend){
				final String currentDateTimeString = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						console.setText(currentDateTimeString + " : " + msg + console.getText());
					}
				});
			}else{
				final String currentDateTimeString = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS").format(new Date());
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						console.setText("");
						console.setText(currentDateTimeString + " : " + msg);
					}
				});
			}
		}
	}

	private static String appendError(String msg, int error_e_c, String stackError){
		return msg+" #$_e_c_" + error_e_c+" - "+stackError;
	}

}
