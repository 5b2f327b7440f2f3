/*
 * Makes the app's resources follow the JVM default locale by rewriting the shared resource
 * configuration in place.
 */
package com.lorvovik.virtuino_hmi;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public class ClassLocale {

    /** Applies the default locale to the context's resources. */
    @SuppressWarnings("deprecation")
    public static void initLanguage(Context context) {
        Resources res = context.getResources();
        Configuration config = res.getConfiguration();
        config.setLocale(Locale.getDefault());
        // This changes the Resources object itself, so resources loaded afterwards through this
        // context use the locale.
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
