package com.taltetia;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
