#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that the
# dependency plugin copied to target/aars, makes R and the resource package with Debian's aapt,
# writes the test config that Robolectric reads, and makes the content server's test certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=xyz.lorberix.yumeijin_sindan
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/android-attrs/res/values"

# classes.jar and libs/*.jar of each AAR go to the class folder, without META-INF but with the
# .kotlin_module files, which Kotlin needs to resolve the libraries' top-level functions.
unpack() { # aar, class folder
  local dir="$T/aar/$(basename "$1" .aar)" jar
  unzip -q -o "$1" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    # unzip exits 11 when a pattern matches nothing
    unzip -q -o "$jar" -x 'META-INF/*' -d "$2" 2>/dev/null || [ $? -eq 11 ]
    unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || [ $? -eq 11 ]
  done
}
for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes"; done

# Library resources, rewritten where the API 29 aapt cannot read them.
res_args=(-S src/main/res)
packages=()
for dir in "$T"/aar/*/; do
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  find "$dir/res" -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")[[:space:]]+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*"[[:space:]]+(name="android:[^"]+")#<attr \1#g' {} +
  [ -f "$dir/res/values-v30/values-v30.xml" ] && sed -i -e 's#>always<#>shortEdges<#' "$dir/res/values-v30/values-v30.xml"
  res_args+=(-S "$dir/res")
done

# Attributes newer than the API 29 framework, with the ids that android-all gives them.
cat > "$T/android-attrs/AndroidManifest.xml" <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > "$T/android-attrs/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="windowSplashScreenBackground" format="color"/>
  <attr name="windowSplashScreenAnimatedIcon" format="reference"/>
  <attr name="windowSplashScreenAnimationDuration" format="integer"/>
  <attr name="windowSplashScreenIconBackgroundColor" format="color"/>
  <attr name="lStar" format="float"/>
  <public type="attr" name="windowSplashScreenBackground" id="0x0101062c"/>
  <public type="attr" name="windowSplashScreenAnimatedIcon" id="0x0101062d"/>
  <public type="attr" name="windowSplashScreenAnimationDuration" id="0x0101062e"/>
  <public type="attr" name="windowSplashScreenIconBackgroundColor" id="0x01010630"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$T/android-attrs/AndroidManifest.xml" -S "$T/android-attrs/res" \
  -I "$FRAMEWORK" -F "$T/android-attrs.apk" 2>/dev/null

extra=$(printf '%s\n' "${packages[@]}" | grep -v "^$PKG\$" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$FRAMEWORK" -I "$T/android-attrs.apk" --extra-packages "$extra" \
  -J "$T/generated-sources/r" -F "$T/$PKG.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/$PKG.ap_
android_custom_package=$PKG
PROPS

# The content server's self-signed certificate, and a trust store holding it for the app's JVM.
if [ ! -f "$T/content-trust.p12" ]; then
  keytool -genkeypair -alias content -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.example \
    -ext SAN=dns:api.example,dns:sindan.example,dns:diagnosis.example,dns:images.example,dns:content.example -storetype PKCS12 -keystore "$T/content-key.p12" -storepass changeit
  keytool -exportcert -alias content -keystore "$T/content-key.p12" -storepass changeit -file "$T/content.crt"
  keytool -importcert -noprompt -alias content -file "$T/content.crt" -storetype PKCS12 \
    -keystore "$T/content-trust.p12" -storepass changeit
fi
