#!/bin/sh
# Does what Gradle would: unpacks the AARs in target/aar, puts their classes beside the app's, and links
# all res with aapt into the libraries' R classes (target/r) and the resource apk Robolectric reads.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
res=
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  d=${aar%.aar}
  unzip -qo $aar -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  [ -d $d/res ] || continue
  # Debian's aapt refuses <id name="..."/>.
  find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res="$res -S $d/res"
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
mkdir -p $t/r $t/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S $cap/res $res -A src/main/assets -A $cap/assets -F $t/resources.apk -J $t/r --custom-package com.getcapacitor.android --extra-packages $packages
echo "android_resource_apk=$PWD/$t/resources.apk" > $t/test-classes/com/android/tools/test_config.properties
