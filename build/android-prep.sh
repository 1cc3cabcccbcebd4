#!/usr/bin/env bash
# Runs inside `mvn test` (exec-maven-plugin, phase initialize), after maven-dependency-plugin wrote
#   target/aar-main.txt / target/aar-test.txt  (':'-separated .aar paths, Maven resolution order)
#   target/build-tools/*.jar  (kotlin-android-extensions, asm*, jetifier-processor + its runtime)
# Arguments: basedir app-package framework-res.apk minSdk targetSdk versionName versionCode debug
# Environment (':'-separated fragments of an AAR's path in the local repository, e.g. /com/android/support/):
#   CLASSES_ONLY_AARS  classes only: no res/ for aapt, no R package, never overwrite classes already there
#   NO_JETIFY_AARS     never run through Jetifier even if they reference android.support.*
# It
#   1. jetifies (like Gradle's android.enableJetifier=true) every main AAR outside androidx/material whose classes
#      reference android/support/ or android/arch/ -> target/jetified/<name>.aar (cached)
#   2. unpacks every AAR: classes.jar + libs/*.jar -> target/classes (test-only AARs -> target/test-classes),
#      res/ + AndroidManifest.xml -> target/aar/<name>/
#   3. runs Debian's aapt once: R.java for the app + every library package that has an R (R.txt not empty),
#      and the resources apk Robolectric loads; all R.java go to javac, only the app's R to kotlinc/kapt
#   4. writes com/android/tools/test_config.properties for Robolectric's binary resources mode
#   5. un-shades the kotlin-android-extensions compiler plugin for kotlin-maven-plugin
#   6. writes the app's BuildConfig, as Gradle would
set -euo pipefail

base=$1; app_pkg=$2; framework=$3; min_sdk=$4; target_sdk=$5; version_name=$6; version_code=$7; debug=$8
classes_only=${CLASSES_ONLY_AARS:-}
no_jetify=${NO_JETIFY_AARS:-}
# AndroidX itself (androidx core keeps a few android.support.v4 classes of its own) is never jetified
no_jetify="$no_jetify:/androidx/:/com/google/android/material/"
t=$base/target
bt=$t/build-tools
command -v aapt >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install -y android-framework-res" >&2; exit 1; }

rm -rf "$t/aar" "$t/generated-sources/aapt" "$t/robolectric"
mkdir -p "$t/aar" "$t/jetified" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" \
  "$t/robolectric" "$t/kae"

list() { { tr ":" "\n" < "$1"; echo; } | sed "/^$/d"; }
# path_matches PATH ':'-separated-fragments
path_matches() {
  local p pats; IFS=: read -ra pats <<< "$2"
  for p in "${pats[@]}"; do if [ -n "$p" ] && [[ $1 == *"$p"* ]]; then return 0; fi; done
  return 1
}

# main-scope AARs (a lookup table: `list | grep -q` dies of SIGPIPE under pipefail once the list is long)
declare -A main_aar=()
while read -r aar; do main_aar[$aar]=1; done < <(list "$t/aar-main.txt")

# ---- 1. Jetifier ------------------------------------------------------------------------------------------
# Some third-party AARs are still compiled against the old support library although their apps are AndroidX
# (SmartRefreshLayout 2.0.6: SmartUtil does `instanceof android.support.v4.view.ViewPager` -> NoClassDefFoundError).
declare -A jetified=()
jetify_args=(); stale=0
tmp_jar=$(mktemp); trap 'rm -f "$tmp_jar"' EXIT
while read -r aar; do
  [ -n "${main_aar[$aar]:-}" ] || continue
  if path_matches "$aar" "$classes_only" || path_matches "$aar" "$no_jetify"; then continue; fi
  unzip -p "$aar" classes.jar > "$tmp_jar" 2>/dev/null || continue
  if { unzip -p "$tmp_jar" '*.class' 2>/dev/null || true; } | grep -aqE 'android/(support|arch)/'; then
    out=$t/jetified/$(basename "$aar")
    jetified[$aar]=$out
    jetify_args+=("$aar" "$out")
    if [ ! -f "$out" ] || [ "$aar" -nt "$out" ] || [ "$base/build/Jetify.java" -nt "$out" ]; then stale=1; fi
  fi
done < <(list "$t/aar-main.txt")
if [ ${#jetify_args[@]} -gt 0 ] && [ $stale = 1 ]; then
  jcp=$(printf "$bt/%s.jar:" jetifier-processor jetifier-core asm asm-commons asm-tree asm-analysis asm-util \
    jdom2 kotlin-stdlib gson)
  java -cp "$jcp" "$base/build/Jetify.java" "${jetify_args[@]}"
fi
for aar in "${!jetified[@]}"; do echo "jetified: $(basename "$aar")"; done | sort

# ---- 2. unpack ---------------------------------------------------------------------------------------------
res_args=(-S "$base/src/main/res")
extra_pkgs=()
while read -r aar; do
  src=${jetified[$aar]:-$aar}
  name=$(basename "$aar" .aar); dir=$t/aar/$name
  unzip -qo "$src" -d "$dir"
  if [ -n "${main_aar[$aar]:-}" ]; then out=$t/classes; else out=$t/test-classes; fi
  if path_matches "$aar" "$classes_only"; then
    # old support library: androidx core 1.6.0 carries its own copies of some android.support.v4 classes
    # (ResultReceiver, INotificationSideChannel, IconCompatParcelizer, ...): never overwrite those (-n)
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qn "$jar" -d "$out"; fi
    done
    continue                                     # no res/ for aapt, no R package
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  [ "$out" = "$t/classes" ] || continue          # test-only AARs (androidx.test:monitor, ...) carry no resources we need
  if [ -d "$dir/res" ]; then
    # things aapt2 accepts but aapt1 rejects: <id name=../>, format= on a framework attr inside
    # declare-styleable ("already defined"), and forward @id/ references in layouts
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr format="[^"]*" name="\(android:[^"]*\)"/>|<attr name="\1"/>|g' {} +
    find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  if [ -s "$dir/R.txt" ] && [ -n "$pkg" ]; then extra_pkgs+=("$pkg"); fi   # library code uses <pkg>.R
done < <(list "$t/aar-test.txt")                  # test scope = every AAR, in Maven's resolution order

# ---- 3. aapt -----------------------------------------------------------------------------------------------
extra=$(printf '%s\n' "${extra_pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -A "$base/src/main/assets" \
  -I "$framework" \
  --min-sdk-version "$min_sdk" --target-sdk-version "$target_sdk" \
  "${res_args[@]}" \
  --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" \
  --output-text-symbols "$t/robolectric" \
  -F "$t/robolectric/resources.ap_"

# kotlinc/kapt only need the app's R (library R.java files are ~2 MB each, 41 of them): give Kotlin a copy
app_r=${app_pkg//.//}/R.java
rm -rf "$t/generated-sources/aapt-kotlin"; mkdir -p "$t/generated-sources/aapt-kotlin/$(dirname "$app_r")"
cp "$t/generated-sources/aapt/$app_r" "$t/generated-sources/aapt-kotlin/$app_r"

# ---- 4. Robolectric ----------------------------------------------------------------------------------------
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/robolectric/resources.ap_
android_custom_package=$app_pkg
EOF

# ---- 5. kotlin-android-extensions for the unshaded compiler ------------------------------------------------
java -cp "$bt/asm.jar:$bt/asm-commons.jar" "$base/build/Unshade.java" \
  "$bt/kotlin-android-extensions.jar" "$t/kae/kotlin-android-extensions.jar"

# ---- 6. BuildConfig ----------------------------------------------------------------------------------------
build_config=${app_pkg//.//}/BuildConfig.java
cat > "$t/generated-sources/aapt/$build_config" <<EOF
package $app_pkg;

public final class BuildConfig {
  public static final boolean DEBUG = $debug;
  public static final String APPLICATION_ID = "$app_pkg";
  public static final int VERSION_CODE = $version_code;
  public static final String VERSION_NAME = "$version_name";
}
EOF
cp "$t/generated-sources/aapt/$build_config" "$t/generated-sources/aapt-kotlin/$build_config"
