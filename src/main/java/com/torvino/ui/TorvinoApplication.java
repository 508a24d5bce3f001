package com.torvino.ui;

import android.app.Application;

import com.torvino.cache.TimedCache;

public class TorvinoApplication extends Application {

	private TimedCache cache;

	@Override
	public void onCreate() {
		// Created before super.onCreate(), so getCache() returns it once the application is up.
		cache = new TimedCache(this, 7200L);
		super.onCreate();
	}

	/**
	 * Get the cache for this application.
	 * 
	 * @return the cache
	 */
	public TimedCache getCache() {
		return cache;
	}

}
