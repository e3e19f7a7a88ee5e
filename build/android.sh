#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that Maven copied to target/aars (and the
# test-only ones in target/aars-test), puts their classes on the class paths, runs Debian's aapt over
# the app's and the AARs' resources (R.java and the apk that Robolectric reads), and makes the
# certificate of the stand-in data server (stubs/server).
set -euo pipefail
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/stub-tls
res=(-S src/main/res)
pkgs=()
for a in $T/aars/*.aar $T/aars-test/*.aar; do
  [ -f "$a" ] || continue
  name=$(basename "$a" .aar)
  out=$T/classes
  if [ "${a#$T/aars-test/}" != "$a" ]; then
    [ -f "$T/aars/$name.aar" ] && continue
    out=$T/test-classes
  fi
  d=$T/aar/$name
  unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out -x 'META-INF/*'
  [ -d "$d/res" ] && [ $out = $T/classes ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && [ $out = $T/classes ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
# Debian's aapt (Android 10) reads older resource XML: rewrite the few newer forms the AARs use.
sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[a-z|]*" name="android:#<attr name="android:#g' $T/aar/*/res/values/values.xml
sed -i 's#"@id/#"@+id/#g' $T/aar/*/res/layout*/*.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.alladex.meteolivewebcam
EOT
# The stand-in data server's key and the trust store the tests and the start use (pom.xml's stub.net).
if [ ! -f $T/stub-tls/truststore.p12 ]; then
  rm -f $T/stub-tls/*
  keytool -genkeypair -alias webcam-stub -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=webcam data stand-in" \
    -ext "SAN=$(awk '/^127/ {printf "dns:%s,", $2}' stubs/server/hosts)ip:127.0.0.1" \
    -storetype PKCS12 -keystore $T/stub-tls/server.p12 -storepass changeit
  keytool -exportcert -rfc -alias webcam-stub -keystore $T/stub-tls/server.p12 -storepass changeit -file $T/stub-tls/server.crt
  keytool -importcert -noprompt -alias webcam-stub -file $T/stub-tls/server.crt -storetype PKCS12 \
    -keystore $T/stub-tls/truststore.p12 -storepass changeit
fi
