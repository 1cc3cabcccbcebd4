/*
 * A Robolectric shadow that makes every DexFile list the ARouter route classes found on the test
 * classpath. Its constructors and close do nothing, and loadDex builds an instance through the
 * shadowed String constructor. entries() returns routeClassNames(), which scans directories and
 * jars once, sorts and deduplicates the names, and caches them. classpathRoots() also follows the
 * Class-Path manifests of jars, so route classes reachable only through a booter jar are found
 * too.
 */
package com.mivabex.reimu.shadows;

import dalvik.system.DexFile;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no dex files, so ARouter's ClassUtils.getFileNameByPackageName (new DexFile(apk)
 * + entries()) finds nothing. This shadow makes every DexFile "contain" the ARouter route classes
 * (package com.alibaba.android.arouter.routes) found on the test classpath, dirs and jars alike.
 */
@Implements(DexFile.class)
public class ShadowDexFileForARouter {
  static final String ROUTES_DIR = "com/alibaba/android/arouter/routes/";
  /**
   * Filled on the first call and shared by every instance. routeClassNames is synchronized, so one
   * scan fills it.
   */
  private static List<String> cached;

  @Implementation
  protected void __constructor__(String fileName) {} // skip native openDexFile

  @Implementation
  protected void __constructor__(File file) {}

  @Implementation
  protected static DexFile loadDex(String sourcePathName, String outputPathName, int flags) {
    // This goes through the String constructor, which the shadow turns into a no-op, so no file is
    // opened.
    return org.robolectric.util.ReflectionHelpers.callConstructor(
        DexFile.class, org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, sourcePathName));
  }

  @Implementation
  protected Enumeration<String> entries() {
    return Collections.enumeration(routeClassNames());
  }

  @Implementation
  protected void close() {}

  public static synchronized List<String> routeClassNames() {
    if (cached == null) {
      // A TreeSet keeps the names sorted and drops duplicates, so a route class found in both a
      // directory and a jar is listed once.
      Set<String> names = new TreeSet<>();
      for (File root : classpathRoots()) {
        if (root.isDirectory()) {
          File dir = new File(root, ROUTES_DIR);
          // list() returns null when a classpath directory has no routes folder, and that root is
          // then skipped.
          String[] files = dir.list();
          if (files != null) {
            for (String f : files) if (f.endsWith(".class")) names.add(toClassName(ROUTES_DIR + f));
          }
        } else if (root.isFile() && root.getName().endsWith(".jar")) {
          // An unreadable jar is skipped and does not fail the whole scan.
          try (JarFile jar = new JarFile(root)) {
            // The indexOf check drops entries in subfolders such as routes/sub/X.class, matching
            // the directory branch, which lists direct children only.
            jar.stream().map(JarEntry::getName)
                .filter(n -> n.startsWith(ROUTES_DIR) && n.endsWith(".class") && n.indexOf('/', ROUTES_DIR.length()) < 0)
                .forEach(n -> names.add(toClassName(n)));
          } catch (IOException ignored) {
          }
        }
      }
      // The cached list is unmodifiable because every caller shares it.
      cached = Collections.unmodifiableList(new ArrayList<>(names));
    }
    return cached;
  }

  private static String toClassName(String entry) {
    // Example: com/alibaba/android/arouter/routes/X.class becomes
    // com.alibaba.android.arouter.routes.X.
    return entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
  }

  /** java.class.path (+ surefire's), with manifest Class-Path of jars followed (surefire booter jar). */
  private static Set<File> classpathRoots() {
    // A LinkedHashSet keeps classpath order and lets add() stop at a root it has already seen.
    Set<File> roots = new LinkedHashSet<>();
    Stream.of("java.class.path", "surefire.test.class.path")
        .map(System::getProperty)
        .filter(cp -> cp != null && !cp.isEmpty())
        .forEach(cp -> {
          // Empty segments, for example from a doubled separator, are skipped; otherwise new
          // File("") would resolve to the working directory.
          for (String e : cp.split(File.pathSeparator)) if (!e.isEmpty()) add(new File(e), roots);
        });
    return roots;
  }

  private static void add(File f, Set<File> roots) {
    f = f.getAbsoluteFile();
    // The early return on an already seen root also ends cycles between jars whose manifests name
    // each other.
    if (!roots.add(f) || !f.isFile() || !f.getName().endsWith(".jar")) return;
    try (JarFile jar = new JarFile(f)) {
      Manifest mf = jar.getManifest();
      String cp = mf == null ? null : mf.getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
      if (cp == null) return;
      // Class-Path entries are URLs relative to the jar's own location, so each one is resolved
      // against it.
      URL base = f.toURI().toURL();
      // Class-Path lists its entries separated by spaces.
      for (String e : cp.trim().split("\\s+")) {
        try {
          // An entry that does not resolve to a file URI is ignored, and the rest still load.
          add(new File(new URL(base, e).toURI()), roots);
        } catch (Exception ignored) {
        }
      }
    } catch (IOException ignored) {
    }
  }
}
