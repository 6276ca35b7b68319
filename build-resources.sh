#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources) in target/: puts each AAR's classes into classes/, links the
# app's and the AARs' resources with Debian's aapt into R.java and resources.ap_, and tells
# Robolectric where they are.
set -e
base=$1
mkdir -p classes test-classes/com/android/tools generated-sources/r
res=''; pkgs=''
for a in aar/*.aar; do
  d=aar/$(basename "$a" .aar); rm -rf "$d"; unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -n "$(ls "$d/res" 2>/dev/null)" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done
aapt package -f -M "$base/src/main/AndroidManifest.xml" -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" $res --auto-add-overlay -A "$base/src/main/assets" \
  -m -J generated-sources/r --extra-packages "${pkgs#:}" -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.DrabeVex.pbafa\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
