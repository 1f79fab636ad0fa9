package com.konylabs.android;

import android.content.Context;

/**
 * Stand-in for the host runtime's KonyMain: hands out the running application's context, which
 * the stand-in KonyApplication records when it starts.
 */
public class KonyMain {

	static Context appContext = null;

	public static Context getAppContext() {
		return appContext;
	}
}
