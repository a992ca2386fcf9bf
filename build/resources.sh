#!/bin/sh
# Unpacks the support library's AARs (their classes into target/classes, Robolectric's test AARs
# into target/test-classes) and makes R and the resource APK target/resources.ap_ with aapt.
set -e
cd target
mkdir -p classes test-classes generated-sources/r
res= pkgs=
for a in aar/*.aar test-aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  out=classes; case $a in test-*) out=test-classes;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
  case $a in test-*) continue;; esac
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${pkgs#:}" \
  -J generated-sources/r -F resources.ap_
