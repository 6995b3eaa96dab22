/*
 * Starts the system installer for an APK file that has already been downloaded. It builds an
 * ACTION_VIEW intent carrying a FileProvider content URI for the file and grants read access to
 * that URI.
 */
package com.ixlador.crbtandroid.UpdateUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;

public class ApkUtils {

    /**
     * Installs an APK (already downloaded) passed the APK file
     *
     * @param context Context
     */
    public  void installAPk(Context context, File file) {
        Intent intent = getApkInStallIntent(context,file);
        Log.d("AutoUpdater", "IntetReturned");
        context.startActivity(intent);
        Log.d("AutoUpdater", "IntallationStarted");
    }


    /**
     * Method to return the intent to install an APK
     */
    public  Intent getApkInStallIntent(Context context, File file){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Log.d("AutoUpdater", "intentReady");
        // The authority is the package name plus ".provider", so a provider with that authority
        // must be declared and must cover the file's folder, or getUriForFile throws
        // IllegalArgumentException.
        Uri apkURI= FileProvider.getUriForFile(context,context.getPackageName()+".provider",file);
        Log.d("AutoUpdater", "UriReady");
        // Lets the installer read the content URI without needing its own file access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Log.d("AutoUpdater", "FlagReay");
        intent.setDataAndType(apkURI, "application/vnd.android.package-archive");
        Log.d("AutoUpdater", "DataReay");
        return intent;
    }
}
