/*
 * Replacement of the fxlib utility library (not served by any registry): reads an app asset.
 */
package com.fxlib.util.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class FAAssets {

    /**
     * The asset at path read as UTF-8 properties; empty when the asset is missing, never null.
     */
    public static Properties getProperty(Context context, String path) {
        Properties properties = new Properties();
        try {
            InputStream in = context.getAssets().open(path);
            try {
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return properties;
    }
}
