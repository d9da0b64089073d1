#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aars: their classes go to target/classes
# (test scope: target/test-classes), their resources are linked with the app's by aapt, which
# writes R for the app and each library into target/generated-sources/r and the compiled
# resources into target/android/resources.ap_ for Robolectric.
set -euo pipefail
framework=$1
t=$PWD/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/android" "$t/classes" "$t/test-classes"
res=() pkgs=()
for aar in "$t"/aars/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    d=$t/aar/$(basename "$aar" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && (cd "$out" && jar xf "$j")
    done
    if [ "$scope" != test ] && [ -d "$d/res" ]; then
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/android/resources.ap_"
