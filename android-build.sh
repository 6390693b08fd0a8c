#!/usr/bin/env bash
# Does the Android steps Maven has no plug-in for: unpacks the AAR dependencies onto the class
# paths, makes R and resources.ap_ with aapt, and writes Robolectric's test config.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
res_args=()
for scope in main test; do
    out=$target/classes
    if [ $scope = test ]; then out=$target/test-classes; fi
    mkdir -p "$out"
    for aar in "$target"/aar/$scope/*/*.aar; do
        dir=${aar%.aar}
        rm -rf "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
        done
        if [ $scope = main ] && [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
    done
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
    "${res_args[@]}" -A "$base/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core:com.bumptech.glide:com.google.android.gms.base:com.google.android.gms.common \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=tr.gov.norvimex.haydi\n' \
    "$base/src/main/AndroidManifest.xml" "$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
