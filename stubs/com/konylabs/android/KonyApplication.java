package com.konylabs.android;

import android.app.Application;
import android.util.Log;

import devicekeystore.AndroidKeyStoreProvider;

import java.security.Security;

/**
 * Stand-in for the host runtime's application: when it starts it records its context for
 * KonyMain and installs the stand-in for the device's Android Keystore, as the platform does on
 * a device. Its logger writes to android.util.Log.
 */
public class KonyApplication extends Application {

	private static final Logger LOGGER = new Logger();

	@Override
	public void onCreate() {
		super.onCreate();
		KonyMain.appContext = this;
		Security.addProvider(new AndroidKeyStoreProvider());
	}

	public static Logger getKonyLoggerInstance() {
		return LOGGER;
	}

	/** Stand-in for the host runtime's logger. */
	public static class Logger {

		public void ѝ045D045D045D045Dѝ045D045D(int level, String tag, String message) {
			Log.println(level, tag, message);
		}
	}
}
