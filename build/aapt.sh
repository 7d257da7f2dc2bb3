#!/usr/bin/env bash
# Run by Maven (generate-sources): readies the unpacked AARs and runs Debian's aapt.
#   $1 the build folder (target), $2 the framework-res.apk given to aapt with -I
# Makes R.java for the app and every AAR package, the resource package app.ap_ that Robolectric
# loads, and com/android/tools/test_config.properties that tells Robolectric where both are.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for file in "$target"/aar/*.aar; do
    aar=${file%.aar}
    if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
        rm -rf "$aar"
        unzip -qo "$file" -d "$aar"
    fi
    values="$aar/res/values/values.xml"
    if [ -f "$values" ]; then
        # aapt v1 knows neither API 31's android:lStar nor <id name="..."/> tags
        sed -i -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
               -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' "$values"
    fi
    if [ -f "$aar/classes.jar" ]; then
        unzip -qo "$aar/classes.jar" -d "$target/classes"
    fi
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        res_args+=(-S "$aar/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/app.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=lorrelio.com.appburjassot
PROPS
