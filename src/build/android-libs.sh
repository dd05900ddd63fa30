#!/usr/bin/env bash
# Joins the AARs that Maven copied to the build: each one's classes go to the class output, and Debian's
# aapt compiles the app's resources with theirs, writing R.java for the app, jp.lorlevik.fluctsdk and each
# library package, and the resource apk that Robolectric loads.
# Usage: android-libs.sh <framework-res.apk> <target dir> main|test
set -euo pipefail
framework=$1
target=$2
cd "$(dirname "$0")/../.."
if [ "$3" = test ]; then
  for aar in "$target"/test-aar-files/*.aar; do
    (cd "$target/test-classes" && jar xf "$aar" classes.jar && jar xf classes.jar && rm classes.jar)
  done
  exit 0
fi
res=(-S src/main/res)
assets=()
[ ! -d src/main/assets ] || assets=(-A src/main/assets)
# jp.lorlevik.fluctsdk: the SDK copy; com.wang.avi: the AVLoadingIndicatorView stand-in (stubs/)
packages=jp.lorlevik.fluctsdk:com.wang.avi
for aar in "$target"/aar-files/*.aar; do
  lib=$target/aar/$(basename "$aar" .aar)
  if [ ! -d "$lib" ]; then
    mkdir -p "$lib"
    (cd "$lib" && jar xf "$aar")
    # Old aapt: API 29's framework-res has no android:lStar (androidx.core 1.8 and later name it), and
    # <id name=".."/> is written <item type="id" name=".."/>
    grep -rl --include='*.xml' -e 'android:lStar' -e '<id ' "$lib" | xargs -r sed -i -e '/<attr name="android:lStar"\/>/d' \
      -e 's/ android:lStar="[^"]*"//g' -e 's/<id name=/<item type="id" name=/g' || true
  fi
  for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$target/classes" && jar xf "$jar"); fi
  done
  if [ -d "$lib/res" ]; then
    res+=(-S "$lib/res")
  elif [ ! -s "$lib/R.txt" ]; then
    continue
  fi
  packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$lib/AndroidManifest.xml" | head -n 1)
done
rm -rf "$target/classes/META-INF"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" -I "$framework" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/resources.ap_"
