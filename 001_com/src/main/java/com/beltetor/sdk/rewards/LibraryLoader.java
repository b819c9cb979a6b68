/*
 * Loads classes at run time from a given jar file. The constructor creates one DexClassLoader
 * whose optimized output goes to the app-private "dex" directory and whose parent is the context
 * class's loader, so getClass resolves names against both the jar and that parent.
 */
package com.beltetor.sdk.rewards;

import android.content.Context;

import com.beltetor.sdk.utilities.Logger;

import dalvik.system.DexClassLoader;

import java.io.File;

public class LibraryLoader
{
	private Context mContext;
	private File mFile;
	private DexClassLoader mClassLoader;

	private Logger log = new Logger(this);

	public LibraryLoader(Context context, File jar)
	{
		if (context == null)
			throw new IllegalArgumentException("'context' can not be null");
		if (jar == null)
			throw new IllegalArgumentException("'jar' can not be null");

		this.mContext = context;
		this.mFile = jar;

		final File dexDir = mContext.getDir("dex", Context.MODE_PRIVATE);

		mClassLoader = new DexClassLoader(mFile.getAbsolutePath(), dexDir.getAbsolutePath(), null, mContext.getClass().getClassLoader());
	}

	public Class<?> getClass(String className)
	{
		if (className == null || className.length() <= 0)
			throw new IllegalArgumentException("'className' can not be null or empty");

		Class<?> theClass = null;
		try
		{
			// Lookup failures are logged and reported as a null return instead of an exception.
			theClass = mClassLoader.loadClass(className);
		}
		catch (Exception e)
		{
			log.Log(e);
		}

		return theClass;
	}
}
