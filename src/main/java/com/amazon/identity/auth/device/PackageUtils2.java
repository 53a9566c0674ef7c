/*
 * Looks up an installed package's PackageInfo or version code through the context's
 * PackageManager, logging and returning null when the package is not installed.
 */
package com.amazon.identity.auth.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class PackageUtils2 {
   private static final String TAG = "com.amazon.identity.auth.device.ie";

   private PackageUtils2() {
   }

   public static Integer getVersionCode(Context context, String packageName) {
      Integer versionCode;
      try {
         // Flags 0 asks for the base PackageInfo only, which is enough to read versionCode.
         versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
         String.format("%s cannot be found because it is not installed", packageName);
         Logger2.logTag(TAG);
         // Null rather than 0 lets callers tell an absent package from one with a version code.
         return null;
      }

      return versionCode;
   }

   /**
    * Returns null when the package is not installed.
    */
   public static PackageInfo getPackageInfo(Context context, String packageName) {
      try {
         return context.getPackageManager().getPackageInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
         Logger2.logTag(TAG);
         return null;
      }
   }
}
