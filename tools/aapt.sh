#!/usr/bin/env bash
# Builds the Android side of the app during Maven's generate-sources phase:
# - unpacks every AAR that the dependency plugin copied to target/aar (and target/test-aar) and
#   puts its classes into target/classes (target/test-libs for the test AARs), as an APK's dex
#   would hold them;
# - runs Debian's aapt over src/main/res and every library's res, which writes R.java for the app
#   and for each library package, and the resources .ap_ (with src/main/assets) for Robolectric.
# Usage: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

mkdir -p "$target/classes" "$target/test-libs" "$target/generated-sources/r"

unpack() { # unpack AAR CLASSES_DIR: unzips AAR beside itself and its classes into CLASSES_DIR
    local dir=${1%.aar} jar
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$1")
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
    done
}

resources=(-S "$base/src/main/res")
packages=()
for file in "$target"/aar/*.aar; do
    unpack "$file" "$target/classes"
    aar=${file%.aar}
    if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
        # aapt v1 wants <item type="id" name="x"/> where newer libraries write <id name="x"/>.
        find "$aar/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$aar/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
    fi
done
for file in "$target"/test-aar/*.aar; do
    if [ -f "$file" ]; then unpack "$file" "$target/test-libs"; fi
done

# The API 29 framework that aapt links against has no "specialUse" foreground service type (API 34):
# aapt gets the manifest without that attribute.
sed 's/ android:foregroundServiceType="specialUse"//' "$base/src/main/AndroidManifest.xml" > "$target/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$target/AndroidManifest.xml" \
    "${resources[@]}" \
    -A "$base/src/main/assets" \
    -I "$framework" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"
