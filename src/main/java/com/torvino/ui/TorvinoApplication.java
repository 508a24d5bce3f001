package com.torvino.ui;

import android.app.Application;

import com.torvino.cache.ExpiringCache;

public class TorvinoApplication extends Application {

	private ExpiringCache cache;

	@Override
	public void onCreate() {
		// Created before super.onCreate(), so getCache() returns it once the application is up.
		cache = new ExpiringCache(this, 100, 7200L);
		super.onCreate();
	}

	/**
	 * Get the cache for this application.
	 * 
	 * @return the cache
	 */
	public ExpiringCache getCache() {
		return cache;
	}

}
