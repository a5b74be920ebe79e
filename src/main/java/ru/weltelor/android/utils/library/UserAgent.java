/*
 * Builds a user-agent string once, at construction. It fills a string resource template with host,
 * group name, the app's version name and the SDK level.
 */
package ru.weltelor.android.utils.library;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;

public final class UserAgent {
    public String userAgent;

    public UserAgent(@NonNull Context context, @NonNull String host, @NonNull String groupName) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is rethrown as an unchecked
            // IllegalStateException.
            throw new IllegalStateException(e);
        }
        int androidVersion = Build.VERSION.SDK_INT;

        userAgent = context.getString(R.string.user_agent, host, groupName, versionName, androidVersion);
    }
}
