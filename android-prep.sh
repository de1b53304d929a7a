#!/usr/bin/env bash
# Does for Maven what the Android Gradle plugin would: unpacks the AARs that Maven copied
# (target/aars: app runtime, target/test-aars: test only), puts their classes on the class path
# (target/classes resp. target/test-classes), links all resources with Debian's aapt2 into
# target/android/resources.ap_, generates R.java for the app and every library package,
# merges assets and writes Robolectric's com/android/tools/test_config.properties.
set -euo pipefail
BASE=$(cd "$(dirname "$0")" && pwd)
T=$BASE/target; A=$T/android
CAP=$BASE/node_modules/@capacitor/android/capacitor/src/main
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
[ -f "$CAP/AndroidManifest.xml" ] || { echo "run 'npm install' first ($CAP missing)" >&2; exit 1; }
[ -f "$FW" ] || { echo "apt-get install android-framework-res aapt ($FW missing)" >&2; exit 1; }
rm -rf "$A" "$T/generated-sources/r"
mkdir -p "$A/x" "$A/flat" "$A/assets" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
overlays=(); pkgs=()
xjar() { unzip -qq -o "$1" -d "$2" -x 'META-INF/*' >/dev/null 2>&1 || [ $? -eq 11 ]; }   # 11: nothing to exclude
compile_res() { # $1 res dir, $2 name
  if [ -d "$1" ] && [ -n "$(ls -A "$1")" ]; then
    aapt2 compile --dir "$1" -o "$A/flat/$2.zip"; overlays+=(-R "$A/flat/$2.zip"); return 0
  fi; return 1
}
unpack() { # $1 aar, $2 classes dir
  local n d; n=$(basename "$1" .aar); d=$A/x/$n
  unzip -q -o "$1" -d "$d"
  [ ! -f "$d/classes.jar" ] || xjar "$d/classes.jar" "$2"
  for j in "$d"/libs/*.jar; do [ ! -f "$j" ] || xjar "$j" "$2"; done
  if compile_res "$d/res" "$n"; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
  [ ! -d "$d/assets" ] || cp -r "$d/assets/." "$A/assets/"
}
shopt -s nullglob
for f in "$T"/aars/*.aar; do unpack "$f" "$T/classes"; done
for f in "$T"/test-aars/*.aar; do unpack "$f" "$T/test-classes"; done
# Capacitor's own module (namespace com.getcapacitor.android), then the app: later overlays win.
compile_res "$CAP/res" capacitor && pkgs+=(com.getcapacitor.android)
cp -r "$CAP/assets/." "$A/assets/"
compile_res "$BASE/src/main/res" app || true
[ ! -d "$BASE/src/main/assets" ] || cp -r "$BASE/src/main/assets/." "$A/assets/"
# androidx.core >= 1.7 declares android:attr/lStar (API 31), absent from API 29 framework-res:
# a one-attribute 'android' package with lStar's real id (android.R.attr.lStar = 0x01010647) fills the gap.
mkdir -p "$A/shim/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$A/shim/AndroidManifest.xml"
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$A/shim/res/values/attrs.xml"
aapt2 compile --dir "$A/shim/res" -o "$A/shim/res.zip"
aapt2 link --manifest "$A/shim/AndroidManifest.xml" -o "$A/shim/android-shim.apk" "$A/shim/res.zip"
extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx "$APP_PKG" | sort -u | paste -sd:)
aapt2 link -I "$FW" -I "$A/shim/android-shim.apk" --manifest "$BASE/src/main/AndroidManifest.xml" \
  "${overlays[@]}" --auto-add-overlay -A "$A/assets" \
  --java "$T/generated-sources/r" --extra-packages "$extra" -o "$A/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$A/resources.ap_
android_merged_assets=$A/assets
android_custom_package=$APP_PKG
PROPS
# the app's own R is src/main/java/org/garsaza/gamutcheck/R.java (its ids pinned by res/values/public.xml)
rm -f "$T/generated-sources/r/${APP_PKG//.//}/R.java"
echo "android-prep: ${#pkgs[@]} resource packages linked, R for $APP_PKG:$extra"
