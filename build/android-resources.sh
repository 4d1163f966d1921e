#!/usr/bin/env bash
# Android part of the Maven build, run in generate-sources (pom.xml): Maven puts no AAR on a class
# path, so this unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their
# classes in target/classes (on the class path of kotlinc, javac and surefire), and runs Debian's
# aapt over the app's, the AARs' and Capacitor's res for the R classes and the resource APK that
# Robolectric loads (com/android/tools/test_config.properties, as AGP writes it).
# Argument: Capacitor's src/main folder (npm package @capacitor/android).
set -euo pipefail
capacitor=$1
root=$(pwd)
target=$root/target
unpacked=$target/aar-unpacked
rm -rf "$unpacked" "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools/test_config.properties"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/assets" "$target/test-classes/com/android/tools"
resources=()
packages=com.getcapacitor.android
for aar in "$target"/aar/*.aar; do
  dir=$unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt 10 reads neither <id name=".."/> nor an attr named android:lStar
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"( ?/>|></id>)#<item type="id" name="\1"/>#g' \
      -e 's#android:lStar#lStar#g' {} +
    resources+=(-S "$dir/res")
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
  fi
done
cp -r "$capacitor/assets/." "$target/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${resources[@]}" -S "$capacitor/res" \
  -A "$target/assets" -J "$target/generated-sources/r" \
  --extra-packages "$packages" -F "$target/resources.ap_"
# The app's own R class is src/main/java/ai/mitarex/app/R.java, whose ids res/values/public.xml pins.
rm -f "$target/generated-sources/r/ai/mitarex/app/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$target/assets
android_custom_package=ai.mitarex.app
PROPERTIES
# The navigation stand-in's TLS key, and the trust store the test and start JVMs are given
# (-Djavax.net.ssl.trustStore), made fresh for each build.
rm -f "$target"/navigation-key.p12 "$target"/navigation-trust.p12 "$target"/navigation.pem
keytool -genkeypair -alias navigation -keyalg EC -groupname secp256r1 -dname CN=api.service.example \
  -ext SAN=dns:api.service.example -validity 30 -storetype PKCS12 -keystore "$target/navigation-key.p12" \
  -storepass navigation -keypass navigation 2>/dev/null
keytool -exportcert -rfc -alias navigation -keystore "$target/navigation-key.p12" -storepass navigation -file "$target/navigation.pem" 2>/dev/null
keytool -importcert -noprompt -alias navigation -file "$target/navigation.pem" -storetype PKCS12 \
  -keystore "$target/navigation-trust.p12" -storepass navigation 2>/dev/null
