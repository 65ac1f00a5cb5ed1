#!/bin/bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied to target/aars, puts
# their classes on the class path (target/classes), and links the app's and the libraries' resources
# with Debian's aapt: R classes for the app and every library package, and the resource table that
# Robolectric loads through com/android/tools/test_config.properties.
set -e
t=target; mkdir -p $t/generated-sources/r $t/classes $t/test-classes/com/android/tools
args=(); pk=()
for f in $t/aars/*.aar; do
  d=$t/aar/$(basename "$f" .aar); mkdir -p "$d"
  unzip -qo "$f" classes.jar 'res/*' 'libs/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null; done
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pk+=("$p")
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" --extra-packages "$(IFS=:; echo "${pk[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mivedor.quinceanera.planner.organizer
P
