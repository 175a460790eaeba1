#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class paths,
# packages the app's resources with Debian's aapt beside theirs, and points Robolectric at them.
set -euo pipefail
base=${1:-.}
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
rdir=$target/generated-sources/r
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/test-classes/com/android/tools" "$rdir"

unpack_classes() { # aar-dir, classes-dir
    for jar in "$1"/classes.jar "$1"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    return 0
}

res_args=() packages=()
for aar in "$target"/aar/main/*.aar; do
    dir=$target/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" "$target/classes"
    if [ -d "$dir/res" ]; then
        # aapt 1 rejects the <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] && continue
    dir=$target/aar-unpacked/test-$(basename "$aar" .aar)
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    unpack_classes "$dir" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    -F "$target/resources.ap_" -J "$rdir" -S "$base/src/main/res" "${res_args[@]}" --extra-packages "$extra"
# The app's own R is the hand-written one in src/main/java.
rm -rf "$rdir/com/accenture"

abs=$(cd "$base" && pwd)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$abs/src/main/AndroidManifest.xml" \
    "$abs/target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
