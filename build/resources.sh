#!/usr/bin/env bash
# Puts each AAR's classes on the class path and makes R (the app's and the SDK's) with aapt, the
# resource package and Robolectric's test_config.properties; then the stand-ins' hosts file and
# the portal's certificate. Run by Maven in generate-sources.
set -e
t=target
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=()
pkgs=com.dortelix
for a in $t/aars/*.aar; do
  d=$t/aar/$(basename $a .aar)
  rm -rf $d
  unzip -qo $a -d $d
  out=$t/classes
  case $a in *androidx.test.monitor*) out=$t/test-classes;; esac
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $out; fi
  if [ -d $d/res ]; then res+=(-S $d/res); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
  if [ -n "$p" ]; then pkgs=$pkgs:$p; fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages $pkgs -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.dorsaria.cinematix\n' \
  "$PWD/$t/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
echo '127.0.0.1 p4.videoportal.example api.videoservice.example webservices.example' > $t/hosts
if [ ! -f $t/portal.jks ]; then
  keytool -genkeypair -keystore $t/portal.jks -storepass stubpass -keypass stubpass -alias portal -keyalg RSA \
    -dname CN=api.videoservice.example -ext SAN=dns:api.videoservice.example,ip:127.0.0.1 -validity 3650 2>/dev/null
fi
