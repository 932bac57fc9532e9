#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that
# dependency:copy-dependencies put in target/aar/{main,test}, compiles the AIDL and links the
# resources with Debian's aapt into target/resources.ap_ (read by Robolectric) and R.java files.
# Also makes the certificate of the sync server stand-in (stubs/SyncServer.java) for the tests.
set -euo pipefail
base="$1"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
capacitor="$base/node_modules/@capacitor/android/capacitor/src/main"
mkdir -p "$target/classes" "$target/test-classes" "$target/aar/x" \
  "$target/generated-sources/r" "$target/generated-sources/aidl" "$target/assets"

res_dirs=()
packages=()
for aar in "$target"/aar/test/*.aar; do
  name="$(basename "$aar" .aar)"
  out="$target/classes"
  [ -e "$target/aar/main/$name.aar" ] || out="$target/test-classes"
  dir="$target/aar/x/$name"
  rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -e "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  if [ -d "$dir/res" ]; then
    # aapt 1 reads neither <id name="x"/> nor the API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res_dirs+=(-S "$dir/res")
  fi
  packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done

aidl --lang=java -I"$base/src/main/aidl" -o "$target/generated-sources/aidl" \
  "$base/src/main/aidl/com/android/vending/billing/IInAppBillingService.aidl"

cp -r "$base/src/main/assets/." "$capacitor/assets/." "$target/assets/"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" -S "$capacitor/res" "${res_dirs[@]}" -A "$target/assets" \
  -F "$target/resources.ap_" -J "$target/generated-sources/r" \
  --custom-package com.getcapacitor.android \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"

[ -e "$target/sync-server.p12" ] || keytool -genkeypair -keystore "$target/sync-server.p12" \
  -storetype PKCS12 -storepass stand-in -alias sync -keyalg RSA -validity 3650 \
  -dname CN=health-sync.example -ext SAN=dns:health-sync.example
