#!/bin/bash
# Called by Maven (generate-sources): unpacks the AARs, copies Capacitor's Java sources with their
# private/protected members opened (the app reaches them, as the build its files come from did),
# and links all resources with Debian's aapt into R.java and the resource package Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar $T/capacitor $T/r $T/assets
mkdir -p $T/aar $T/r $T/assets $T/classes/com/android/tools
RES=() PKGS=com.getcapacitor.android
for a in $T/aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  if [ -d "$d/res" ]; then
    grep -rlZ '<id name=' "$d/res" | xargs -0r sed -i -E 's/<id name="([^"]*)"[^>]*\/>/<item type="id" name="\1"\/>/g'
    RES+=(-S "$d/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
cp -r $CAP/java $T/capacitor
find $T/capacitor -name '*.java' -exec sed -i -E 's/^(\s*)(private|protected)\b/\1public/' {} +
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S $CAP/res "${RES[@]}" \
  -A $T/assets -J $T/r -F $T/resources.ap_ --extra-packages "$PKGS"
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ar.com.soldebex.lector
PROPS
