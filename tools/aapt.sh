#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aars, puts their classes on the class path (TARGET/classes),
# links the app's and the libraries' resources with Debian's aapt into TARGET/aapt/resources.ap_ and makes
# the libraries' R classes in TARGET/generated-sources/aapt. Run by pom.xml as: tools/aapt.sh TARGET
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/aapt
rm -rf "$target/aar" "$target/aapt" "$gen"
mkdir -p "$target/aar" "$target/aapt" "$gen" "$target/classes"
res_dirs=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir=$target/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 knows neither android:lStar (API 31) nor aapt2's short <id name="x"/>.
        find "$dir/res" -name '*.xml' -exec sed -i \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' {} +
        res_dirs+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
# Android 10's framework-res has no "microphone" service type (API 30): aapt links a copy without it.
sed 's/|microphone//' src/main/AndroidManifest.xml > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$target/aapt/AndroidManifest.xml" -I "$framework" \
    -S src/main/res "${res_dirs[@]}" -J "$gen" --extra-packages "$extra" -F "$target/aapt/resources.ap_"
# The app's R and androidx.fragment's R are kept in src/main/java.
rm -f "$gen/online/solravan/app/R.java" "$gen/androidx/fragment/R.java"
