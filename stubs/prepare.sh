#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that Maven resolved, links the app's
# resources with Debian's aapt into R.java and a resource APK for Robolectric, and makes the stub
# backend's certificate, the truststore and the hosts file that point the app's hosts at this machine.
set -euo pipefail
T=$1
ROOT=$(cd "$(dirname "$0")/.." && pwd)
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
HOSTS="rewards-portal.example cashmate.example shop-rewards.example rewards.example cashback.example shop.example cashback-service.example cashback-portal.example cashback-shop.example"

mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar" "$T/stub"
res_args=() packages=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  case "$name" in androidx.test*) dest="$T/test-classes";; *) dest="$T/classes";; esac
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && { unzip -qqo "$jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$T/generated-sources/r" \
  -M "$ROOT/src/main/AndroidManifest.xml" -S "$ROOT/src/main/res" "${res_args[@]}" \
  --extra-packages "$extra" -I "$FRAMEWORK" -A "$ROOT/src/main/assets" -F "$T/app.ap_"
# The app keeps its own Manifest.java; aapt writes one for the declared permission.
rm -f "$T/generated-sources/r/net/obsavo/cashback/Manifest.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$T/app.ap_
android_merged_manifest=$ROOT/src/main/AndroidManifest.xml
android_merged_assets=$ROOT/src/main/assets
android_custom_package=net.obsavo.cashback
EOF

# The stub backend's certificate, for every host name the app uses, made anew at each build.
S="$T/stub"
if [ ! -f "$S/truststore.jks" ]; then
  san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
  keytool -genkeypair -noprompt -alias stub -keyalg RSA -keysize 2048 -validity 30 \
    -dname "CN=cashback stub backend" -ext "san=${san%,}" \
    -keystore "$S/server.jks" -storetype JKS -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -noprompt -alias stub -keystore "$S/server.jks" -storepass changeit -file "$S/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$S/stub.cer" \
    -keystore "$S/truststore.jks" -storetype JKS -storepass changeit >/dev/null 2>&1
fi
for h in $HOSTS; do echo "127.0.0.1 $h"; done > "$S/hosts"
