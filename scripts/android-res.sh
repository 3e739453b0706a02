#!/usr/bin/env bash
# Android's part of the Maven build (generate-sources): puts the classes of the AARs that Maven
# resolved on the class paths, makes the resources with Debian's aapt and the libraries' R classes,
# and tells Robolectric where the resources and the manifest are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res_args=()
packages=()
for aar in "$T"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  x="$T/aar-x/$name"
  unzip -q -o "$aar" -d "$x"
  # Main-scope AARs go to the main class path (which the tests see too), the others to the tests'.
  if [ -e "$T/aar/main/$name.aar" ]; then dest="$T/classes"; else dest="$T/test-classes"; fi
  for jar in "$x/classes.jar" "$x"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -d "$dest"
  done
  if [ -e "$T/aar/main/$name.aar" ] && [ -d "$x/res" ]; then
    # aapt v1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31).
    find "$x/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar"/d'
    res_args+=(-S "$x/res")
  fi
  if [ -e "$T/aar/main/$name.aar" ] && [ -s "$x/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)")
  fi
done

# The tests' manifest adds the activity that Compose's test rule launches, as Gradle's merge of
# ui-test-manifest would. The resources apk, which only Robolectric reads, carries it: Robolectric
# takes the activities from the apk's own manifest.
mkdir -p "$T/robolectric"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n    </application>#' \
  src/main/AndroidManifest.xml > "$T/robolectric/AndroidManifest.xml"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --min-sdk-version 26 -M "$T/robolectric/AndroidManifest.xml" \
  -S src/main/res "${res_args[@]}" -I "$FRAMEWORK" -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" --extra-packages "$extra"

# The sources' own R.java is the app's R; aapt's would be a second one.
rm -f "$T/generated-sources/r/com/syvefen/readersbooks/R.java"
# androidx.core reads ColorStateListItem_android_lStar, dropped above: give it lStar's index.
for r in $(grep -rl 'ColorStateListItem_lStar' "$T/generated-sources/r" || true); do
  idx=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$r" | head -1)
  grep -q ColorStateListItem_android_lStar "$r" ||
    sed -i "0,/int ColorStateListItem_lStar *=/s//int ColorStateListItem_android_lStar = $idx;\n        public static final &/" "$r"
done

# Robolectric reads the resources and the manifest from here.
mkdir -p "$T/test-classes/com/android/tools"
mkdir -p "$T/robolectric/assets"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/$T/robolectric/AndroidManifest.xml
android_merged_assets=$PWD/$T/robolectric/assets
android_custom_package=com.syvefen.readersbooks
PROPS
