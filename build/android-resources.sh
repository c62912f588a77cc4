#!/usr/bin/env bash
# The Android resource step, run by Maven in generate-sources after the AARs are copied to
# target/aar (and the test-only ones to target/aar-test). It puts each AAR's classes on the class
# paths, links every resource with Debian's aapt for the customer and the Fleet app, writes each
# library package's R class and the Robolectric test config of each app.
set -euo pipefail
cd "$(dirname "$0")/.."
CAPACITOR=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
OUT=$PWD/target/android
R_SOURCES=target/generated-sources/r
rm -rf "$OUT" "$R_SOURCES"
mkdir -p "$OUT/res" "$OUT/assets" "$OUT/r" "$R_SOURCES" target/classes target/test-classes

# Classes: each classes.jar (and any jar in libs/) is unpacked into the matching output folder.
unpack() {
    local dir="$OUT/aar/$(basename "$1" .aar)"
    mkdir -p "$dir"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
}
for aar in target/aar/*.aar; do unpack "$aar" target/classes; done
for aar in target/aar-test/*.aar; do unpack "$aar" target/test-classes; done

# Resources: the app's own first, so they win, then each library's, then Capacitor's.
sources=(-S src/main/res)
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -d "$OUT/aar/$name/res" ]; then
        cp -r "$OUT/aar/$name/res" "$OUT/res/$name"
        sources+=(-S "$OUT/res/$name")
    fi
done
sources+=(-S "$CAPACITOR/res")
# Debian's aapt reads neither <id name="x"/> nor core's android:lStar attribute (its framework is
# API 29); the rewritten attribute still gives R.styleable.ColorStateListItem_android_lStar.
find "$OUT/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +

# Robolectric is the only host here, so each app is linked with the tests' assets over its own:
# the web layer's settings that point place search at the stand-in in stubs/places.
cp -r src/main/assets/. "$OUT/assets/"
cp "$CAPACITOR/assets/native-bridge.js" "$OUT/assets/"
cp -r src/test/assets/. "$OUT/assets/"

# Both apps link the same manifest and resources; the Fleet app differs only in its id.
for app in app fleet; do
    mkdir -p "$OUT/$app/config/com/android/tools"
    sed -e "s/package=\"za\.co\.calvetra\.app\"/package=\"za.co.calvetra.$app\"/" \
        -e "s/authorities=\"za\.co\.calvetra\.app\./authorities=\"za.co.calvetra.$app./" \
        src/main/AndroidManifest.xml > "$OUT/$app/AndroidManifest.xml"
    aapt package -f -M src/main/AndroidManifest.xml "${sources[@]}" -I "$FRAMEWORK" \
        --auto-add-overlay --rename-manifest-package "za.co.calvetra.$app" -A "$OUT/assets" \
        -F "$OUT/$app.ap_" -J "$OUT/r" --custom-package za.co.calvetra.app
    cat > "$OUT/$app/config/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$OUT/$app/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/$app.ap_
android_custom_package=za.co.calvetra.app
PROPERTIES
done

# One R for every library package that names resources; the app's own R.java (and any other
# R.java in src/main/java) stays as it is.
packages=(com.getcapacitor.android)
for aar in target/aar/*.aar; do
    dir="$OUT/aar/$(basename "$aar" .aar)"
    if [ -s "$dir/R.txt" ] || [ -d "$dir/res" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for package in "${packages[@]}"; do
    path=${package//.//}
    if [ -f "src/main/java/$path/R.java" ] || [ -f "$R_SOURCES/$path/R.java" ]; then continue; fi
    mkdir -p "$R_SOURCES/$path"
    sed "s/^package za\.co\.calvetra\.app;/package $package;/" "$OUT/r/R.java" > "$R_SOURCES/$path/R.java"
done
