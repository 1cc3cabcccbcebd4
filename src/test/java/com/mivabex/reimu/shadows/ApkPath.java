package com.mivabex.reimu.shadows;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import java.io.File;

/**
 * Robolectric without an AGP-built resources apk leaves ApplicationInfo.sourceDir == null, and
 * ARouter's ClassUtils.getSourcePaths does new File(sourceDir) -> NPE -> ARouter.init throws
 * HandlerException("ARouter init logistics center exception! [null]"). Give it any path (it is only
 * handed to new DexFile(path), which the shadow ignores).
 */
public final class ApkPath {
  private ApkPath() {}

  public static void ensureSourceDir(Context context) {
    ApplicationInfo ai = shadowOf(context.getPackageManager())
        .getInternalMutablePackageInfo(context.getPackageName()).applicationInfo;
    // Only filled in when missing, so a sourceDir from a built APK is left as it is.
    if (ai.sourceDir == null) {
      ai.sourceDir = new File(System.getProperty("java.io.tmpdir"), "robolectric-base.apk").getPath();
      // publicSourceDir gets the same path, so either field holds a path.
      ai.publicSourceDir = ai.sourceDir;
    }
  }
}
