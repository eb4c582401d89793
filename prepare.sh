#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): puts every AAR's classes on the class path, links the
# app's, Capacitor's and the AARs' res with Debian's aapt into target/app.apk with their R classes,
# and sets Capacitor's Java sources beside them to compile with the app.
set -euo pipefail
T=target G=target/generated-sources/app cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $G $T/aar-res
mkdir -p $G $T/aar-res $T/classes $T/test-classes/com/android/tools
cp -r $cap/java/. $G/
res=(-S src/main/res -S $cap/res) pkgs=()
for aar in $T/aar/*.aar; do
  d=$T/aar-res/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes; done
  [ -d "$d/res" ] || continue
  # aapt v1 can't read <id name="x"/> nor android:lStar (API 34).
  find "$d/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#; /<attr name="android:lStar"/d' {} +
  res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $G -F $T/app.apk \
  --custom-package com.getcapacitor.android --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf "android_resource_apk=$PWD/$T/app.apk\nandroid_merged_manifest=$PWD/src/main/AndroidManifest.xml\n" > $T/test-classes/com/android/tools/test_config.properties
