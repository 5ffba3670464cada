#!/usr/bin/env bash
# Build step, run by Maven at generate-sources with its local repository. The AARs are listed flat,
# as their POMs name AAR dependencies as jars. Their classes join the class path (the test ones in
# test-classes; the tunnel's GoBackend gives way to stubs/app's), and Debian's aapt links their res
# with the app's into the APK that Robolectric reads, with an R class for each library package.
set -euo pipefail
cd "$(dirname "$0")/../target"
C=1.7.6 L=2.8.7
main=(androidx.compose.runtime:runtime{,-saveable}-android:$C
  androidx.compose.ui:ui{,-geometry,-graphics,-text,-unit,-util}-android:$C
  androidx.compose.foundation:foundation{,-layout}-android:$C androidx.compose.animation:animation{,-core}-android:$C
  androidx.compose.material:material-{icons-core,ripple}-android:$C androidx.compose.material3:material3-android:1.3.1
  androidx.activity:activity{,-ktx,-compose}:1.9.3 androidx.core:core{,-ktx}:1.13.1 androidx.savedstate:savedstate:1.2.1
  androidx.lifecycle:lifecycle-{runtime-android,viewmodel-android,viewmodel-savedstate,livedata-core,runtime-compose-android}:$L
  androidx.annotation:annotation-experimental:1.4.1 androidx.emoji2:emoji2:1.3.0 androidx.tracing:tracing:1.2.0
  androidx.customview:customview-poolingcontainer:1.0.0 androidx.graphics:graphics-path:1.0.1
  androidx.arch.core:core-runtime:2.2.0 androidx.security:security-crypto:1.1.0-alpha06 com.android.billingclient:billing:7.1.1
  com.google.android.datatransport:transport-{api:3.0.0,runtime:3.1.8,backend-cct:3.1.8}
  com.google.firebase:firebase-encoders-json:18.0.0 com.wireguard.android:tunnel:1.0.20260102)
test=(androidx.compose.ui:ui-test{,-junit4}-android:$C androidx.test:{core:1.7.0,monitor:1.8.0}
  androidx.test.ext:junit:1.3.0 androidx.test.espresso:espresso-{core,idling-resource}:3.7.0)
items() {
  local dir=$1 g a v; shift
  for c in "$@"; do IFS=: read -r g a v <<< "$c"
    echo "<artifactItem><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><outputDirectory>$dir</outputDirectory></artifactItem>"
  done
}
cat > aars.xml <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version>
<build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration>
<artifactItems>$(items aars "${main[@]}")$(items test-aars "${test[@]}")</artifactItems></configuration></plugin></plugins></build></project>
POM
rm -rf aars test-aars
mvn -q -B -f aars.xml -Dmaven.repo.local="$1" dependency:copy
res=(-S ../src/main/res) pkgs=()
for aar in aars/*.aar test-aars/*.aar; do
  d=aar/$(basename "$aar" .aar) out=classes
  [[ $aar == test-aars/* ]] && out=test-classes
  rm -rf "$d" && mkdir -p "$d" "$out" && unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
  done
  if [ -d "$d/res" ]; then
    # aapt 1 takes neither <id name=".."/> nor attributes newer than its framework-res.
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
