/*
 * Compile-time build flag; the about screen shows DEBUG or Release from it.
 */
package com.bellano.library;

public final class MyConfig {
	public static final boolean DEBUG = false;
}
