/*
 * Abstract base that keeps a Context and asks each subclass for a ClassLoader. Lookups of
 * resources by name go through that loader's getResourceAsStream.
 */
package com.valdaria.weme.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

public abstract class AbResourceLoader {
	
	private final Context context;

	protected AbResourceLoader(Context context) {
		this.context = context;
	}

	/**
	 * Subclasses supply the loader that getResourceAsStream resolves names against. It is fetched
	 * again on every lookup.
	 */
	protected abstract ClassLoader getClassLoader();
	
	public final Drawable getDrawable() {
		return null;
	}
	
	public final String getString() {
		return null;
	}

	public final int getColor() {
		return -1;
	}
	
	private final InputStream getResourceAsStream(final String resName) { 
        ClassLoader cl = getClassLoader(); 
        return cl.getResourceAsStream(resName); 
    } 
}
