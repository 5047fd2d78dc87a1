#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, generate-sources) with the project dir as $1.
# 1. unpacks every AAR copied by maven-dependency-plugin into target/aar/{main,test}
# 2. compiles app + AAR resources with Debian's aapt (against framework-res.apk, API 29) into target/app.ap_ and
#    generates R.java for the app package and for every AAR package (--extra-packages), same ids everywhere
# 3. compiles the R classes of the AARs with javac into target/classes (the app's own R.java files are committed)
# 4. copies each AAR's classes.jar (and libs/*.jar) contents into target/classes (main) or target/test-classes (test)
# 5. writes com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd); T=${2:-$BASE/target}; X=$T/aar/x
FRAMEWORK=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }
rm -rf "$X" "$T/generated-sources/r"; mkdir -p "$X" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=(); PKGS=()
for scope in main test; do
  out=$T/classes; if [ $scope = test ]; then out=$T/test-classes; fi
  for aar in "$T"/aar/$scope/*.aar; do
    d=$X/$(basename "$aar" .aar); mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -q -o "$j" -d "$out"; fi; done
    # components declared by test AARs (ui-test-manifest: androidx.activity.ComponentActivity for createComposeRule)
    if [ $scope = test ]; then sed -n '/<application/,/<\/application>/p' "$d/AndroidManifest.xml" | sed '1d;$d' >> "$X/test-components.xml"; fi
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
      # aapt 10 has no <id name="x"/> tag (AGP writes it into AARs' values.xml): rewrite as <item type="id" name="x"/>
      find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      # android:lStar (API 31, androidx.core) is unknown to framework-res API 29: drop it (R field re-added below)
      { grep -rl 'android:lStar' "$d/res" || true; } | xargs -r sed -i -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d'
      RES+=(-S "$d/res")
    fi
  done
done
# Robolectric (binary mode) takes components from the apk's manifest: the app's plus the test AARs' <application> children
touch "$X/test-components.xml"; mkdir -p "$T/manifest"
sed "/<\/application>/e cat $X/test-components.xml" "$BASE/src/main/AndroidManifest.xml" > "$T/manifest/AndroidManifest.xml"
# android:dataExtractionRules (API 31) is unknown to framework-res API 29: a second include declares it at its platform id
mkdir -p "$X/android31/res/values"; echo '<manifest package="android"/>' > "$X/android31/AndroidManifest.xml"
echo '<resources><attr name="dataExtractionRules" format="reference"/><public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>' > "$X/android31/res/values/attrs.xml"
aapt package -f -x -M "$X/android31/AndroidManifest.xml" -S "$X/android31/res" -F "$X/android31.apk"
EXTRA=$(printf '%s\n' "${PKGS[@]}" | grep . | sort -u | paste -sd: -)
ASSETS=(); if [ -d "$BASE/src/main/assets" ]; then ASSETS=(-A "$BASE/src/main/assets"); fi
aapt package -f -m --auto-add-overlay -0 '' -M "$T/manifest/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" \
  "${ASSETS[@]}" -I "$FRAMEWORK" -I "$X/android31.apk" -J "$T/generated-sources/r" --extra-packages "$EXTRA" -F "$T/app.ap_"
# androidx.core reads R.styleable.ColorStateListItem_android_lStar on API 31+: alias it to the app:lStar index
find "$T/generated-sources/r" -name R.java -exec sed -i -E \
  's/^( *)public static final int ColorStateListItem_lStar( *)=( *)([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar=\4;/' {} +
# the app's own R classes (com.alnonor.exercises, com.alnonor.appupdate) are committed in src/main/java
rm -f "$T/generated-sources/r/com/alnonor/exercises/R.java"
find "$T/generated-sources/r" -name R.java > "$T/generated-sources/r.list"
javac -nowarn --release 17 -d "$T/classes" @"$T/generated-sources/r.list"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/manifest/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
PROPS
echo "android-res: R for $(echo "$EXTRA" | tr : '\n' | wc -l) library packages; $T/app.ap_ $(stat -c %s "$T/app.ap_") bytes"
