#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that the dependency plugin copied
# into target/aars and target/test-aars. Their classes join the class path (target/classes, or
# target/test-classes for the test ones; the tunnel's GoBackend is left out for stubs/app's), and
# Debian's aapt links their res with the app's into the resource APK that Robolectric reads,
# writing an R class for each library package. The app's own R.java is the checked-in one.
set -euo pipefail
cd "$(dirname "$0")/../target"
res=(-S ../src/main/res) pkgs=()
for aar in aars/*.aar test-aars/*.aar; do
  d=aar/$(basename "$aar" .aar) out=classes
  [[ $aar == test-aars/* ]] && out=test-classes
  rm -rf "$d" && mkdir -p "$d" "$out" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$d/res" ]; then
    # aapt 1 takes neither <id name=".."/> nor framework attributes newer than its framework-res.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -f classes/com/wireguard/android/backend/GoBackend*.class
rm -rf r && mkdir -p r
# Debian's framework-res is API 29: the manifest's attributes of later APIs are left out of this link.
sed -E 's/ *android:(localeConfig|dataExtractionRules|foregroundServiceType)="[^"]*"//' \
  ../src/main/AndroidManifest.xml > AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -J r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F resources.ap_
rm r/world/osaimdev/vpn/R.java
javac -nowarn -d classes $(find r -name R.java)
mkdir -p test-classes/com/android/tools
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
