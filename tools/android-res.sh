#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes into target/classes, and has Debian's aapt build R and the resources apk that
# Robolectric loads (target/test-classes/com/android/tools/test_config.properties points at it).
set -e
B=$(pwd); T=$B/target; A=$T/aar
mkdir -p $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
res=""; pkgs=""
for f in $A/*.aar; do
  d=${f%.aar}; rm -rf $d; mkdir -p $d; (cd $d && jar xf $f)
  for j in $d/classes.jar $d/libs/*.jar; do if [ -f $j ]; then (cd $T/classes && jar xf $j); fi; done
  if [ -d $d/res ]; then
    # aapt v1 knows no <id name="x"/>, an aapt2-only form.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
  fi
  if [ -s $d/R.txt ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -n 1)
    pkgs="$pkgs${pkgs:+:}$p"
  fi
done
rm -f $A/*.aar
aapt package -f -m --auto-add-overlay --non-constant-id -M $B/src/main/AndroidManifest.xml \
  -S $B/src/main/res $res -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r --extra-packages $pkgs -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=br.com.lanvetra.gpsregistrador
P
# BuildConfig.VERSION_CODE is read from the manifest, so the version code is kept there alone.
v=$(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' $B/src/main/AndroidManifest.xml)
printf 'package br.com.lanvetra.gpsregistrador;\npublic final class BuildConfig {\n    public static final int VERSION_CODE = %s;\n}\n' \
  $v > $T/generated-sources/r/br/com/lanvetra/gpsregistrador/BuildConfig.java
