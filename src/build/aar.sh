#!/bin/sh
# Maven puts no AAR on a class path and AARs ship no R class. This unpacks the AARs that the
# dependency plugin copied to target/aar, puts their classes into target/classes, has Debian's aapt
# make the libraries' R classes and the resource APK, and tells Robolectric where these are.
set -e
cd "$1"
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d classes
done
# This aapt reads API 29's framework-res, which has no android:lStar.
sed -i '/android:lStar/d' aar/core/res/values/values.xml
rm -rf generated-sources/r
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -S aar/media3-session/res -S aar/media3-exoplayer/res -S aar/media/res -S aar/core/res \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages androidx.core:androidx.media:androidx.media3.session:androidx.media3.exoplayer \
  -J generated-sources/r -F resources.ap_
# The app's own R.java is a given file in src/main/java.
rm -r generated-sources/r/com
cat > test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/resources.ap_
android_custom_package=com.Calvarex.MusicPlayer
END
