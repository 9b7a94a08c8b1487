#!/usr/bin/env bash
# Run by the build (generate-sources), from the project's root, after the AARs are copied to
# target/aars/<scope>: explodes each AAR, puts its classes on the class path of its scope, runs
# Debian's aapt for R and the resource APK, and tells Robolectric where they are.
set -euo pipefail
target=target
exploded=$target/aars-exploded
gen=$target/generated-sources/r
apk=$target/videoreverser.ap_
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$exploded" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aars/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  dir=$exploded/$scope/$(basename "$aar" .aar)
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ ! -f "$jar" ] || unzip -qo "$jar" -d "$classes"
  done
  if [ "$scope" != test ] && [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -I "$framework" -F "$apk"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$apk
android_custom_package=gdut.bsx.videoreverser
PROPS
