/*
 * Looks up string settings in a bundled config.txt asset, which is loaded once into a static
 * Properties cache shared by every caller.
 */
package com.norvofen.union.util;

import android.content.Context;

import com.fxlib.util.android.FAAssets;

import java.util.Properties;

public class PropertyUtil {
	private static Properties mConfigTxt = null;
	
	/**
	 * Yields defval when name is not a key in the loaded properties.
	 */
	public static String getConfig(Context context, String name, String defval) {
		return getConfigTxt(context).getProperty(name, defval);
	}
	
	/**
	 * Reads norvofen_res/config.txt on first call, then returns the cached Properties.
	 */
	private static Properties getConfigTxt(Context context) {
		if(mConfigTxt==null) 
			synchronized (PropertyUtil.class) {
				mConfigTxt = FAAssets.getProperty(context, "norvofen_res/config.txt");
			}
		
		return mConfigTxt;
	}
}
