#!/usr/bin/env bash
# Resource step of the Maven build (no Android SDK, no Gradle): Debian's aapt2 + framework-res.apk.
#   android-res.sh <app basedir> <app build dir> <android-all jar> <unpacked-aar dir>...
# - compiles every library's res/ and the app's res/ with `aapt2 compile`
# - links them (libraries as overlays, the app last) against Debian's framework-res.apk into
#   <build>/android/resources.ap_ (the binary resource apk Robolectric loads)
# - writes R.java for the app package and, through --extra-packages, for every library package whose
#   AAR has a non-empty R.txt (i.e. whose code refers to its own R), all with the same merged ids
# - writes <build>/test-classes/com/android/tools/test_config.properties for Robolectric
# Debian's framework-res.apk is Android 10 (API 29): library resources that name newer framework
# attributes (androidx.core 1.13 uses android:attr/lStar, API 31) do not link against it. So a small
# second include apk, package "android" (id 0x01), is built here that declares every public attr of
# the android-all jar (API 35, read from android.R$attr with javap) missing from framework-res.apk,
# under its real public id, with format "any"; aapt2 link gets both with -I.
set -euo pipefail
APP=$(cd "$1" && pwd); OUT=$2; ANDROID_ALL=$3; shift 3
AAPT2=${AAPT2:-aapt2}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$APP/src/main/AndroidManifest.xml
mkdir -p "$OUT" && OUT=$(cd "$OUT" && pwd)
W=$OUT/android
rm -rf "$W" "$OUT/generated-sources/r"
mkdir -p "$W/flat" "$W/assets" "$OUT/generated-sources/r" "$OUT/test-classes/com/android/tools"
# --- framework supplement: public attrs of API 35 that API 29's framework-res.apk lacks
mkdir -p "$W/fwx/res/values"
"$AAPT2" dump resources "$FRAMEWORK" | sed -n 's/^ *resource 0x0101[0-9a-f]* attr\/\([A-Za-z0-9_]*\).*/\1/p' | sort -u > "$W/fwx/have.txt"
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' \
  | sed -n 's/.*public static final int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' > "$W/fwx/attrs.txt"
awk 'NR == FNR { have[$1] = 1; next }
     FNR == 1 { print "<resources>" }
     !($1 in have) { printf "  <attr name=\"%s\"/>\n  <public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $1, $2 }
     END { print "</resources>" }' "$W/fwx/have.txt" "$W/fwx/attrs.txt" > "$W/fwx/res/values/attrs.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$W/fwx/AndroidManifest.xml"
"$AAPT2" compile --dir "$W/fwx/res" -o "$W/fwx/fwx.zip"
"$AAPT2" link -x -o "$W/fwx/framework-extra.apk" --manifest "$W/fwx/AndroidManifest.xml" "$W/fwx/fwx.zip"
# ---
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
declare -A seen=()
overlays=(); pkgs=()
for aars in "$@"; do
  for d in "$aars"/*/; do
    d=${d%/}; name=$(basename "$d")
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      "$AAPT2" compile --dir "$d/res" -o "$W/flat/$name.zip"
      overlays+=(-R "$W/flat/$name.zip")
    fi
    if [ -s "$d/R.txt" ]; then
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      if [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && [ -z "${seen[$pkg]:-}" ]; then seen[$pkg]=1; pkgs+=("$pkg"); fi
    fi
    if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$W/assets/"; fi
  done
done
if [ -d "$APP/src/main/assets" ]; then cp -r "$APP/src/main/assets/." "$W/assets/"; fi
"$AAPT2" compile --dir "$APP/src/main/res" -o "$W/flat/app.zip"
extra=$(IFS=:; echo "${pkgs[*]}")
"$AAPT2" link --warn-manifest-validation -o "$W/resources.ap_" -I "$FRAMEWORK" -I "$W/fwx/framework-extra.apk" --manifest "$MANIFEST" \
  --auto-add-overlay "${overlays[@]}" -R "$W/flat/app.zip" -A "$W/assets" \
  --java "$OUT/generated-sources/r" ${extra:+--extra-packages "$extra"}
cp "$MANIFEST" "$W/AndroidManifest.xml"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$W/resources.ap_
android_merged_manifest=$W/AndroidManifest.xml
android_merged_assets=$W/assets
android_custom_package=$app_pkg
PROPS
echo "android-res: R for $app_pkg + ${#pkgs[@]} library packages, ${#overlays[@]} overlay args"
