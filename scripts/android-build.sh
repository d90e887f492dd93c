#!/usr/bin/env bash
# The Android part of the Maven build (pom.xml runs it before compiling):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class paths
# (target/classes, and target/test-classes for the test-only ones), makes the R classes of the app
# and of every library and the resource APK with Debian's aapt, and writes the config that
# Robolectric reads to find the manifest and the resources.
set -euo pipefail
target=$1
base=$2
framework=/usr/share/android-framework-res/framework-res.apk
out=$target/android
rm -rf "$out"
mkdir -p "$out/gen" "$out/assets" "$target/classes" "$target/test-classes/com/android/tools"
res=()
packages=()
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  for aar in "$target/aar-$kind"/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt 1 knows neither the <id name="x"/> shorthand nor android:lStar (API 31).
      find "$dir/res" -path '*values*' -name '*.xml' -exec \
        sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g; /android:lStar/d' {} +
      res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id -I "$framework" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" --extra-packages "$extra" \
  -J "$out/gen" -F "$out/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$out/gen" -name R.java)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_merged_assets=$out/assets
android_custom_package=ru.jalnerio.store
PROPERTIES
