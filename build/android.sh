#!/usr/bin/env bash
# Android build steps Maven lacks (run by exec-maven-plugin at generate-sources, after the aars
# are copied into target/aars): each aar unpacked, R and the resource apk from Debian's aapt, the aars' classes
# into target/classes, Robolectric's test_config.properties, and the native stand-in library.
# $1: the JDK's home (its include/ holds the JNI headers).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools" "$T/native"

res=(-S src/main/res)
pkgs=()
for file in "$T"/aars/*.aar; do
    aar="${file%.aar}"
    rm -rf "$aar" && unzip -q "$file" -d "$aar"
    [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ] && res+=(-S "$aar/res")
    if [ -f "$aar/AndroidManifest.xml" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
    [ -f "$aar/classes.jar" ] && unzip -o -q "$aar/classes.jar" -d "$T/classes"
    for jar in "$aar"/libs/*.jar; do
        [ -f "$jar" ] && unzip -o -q "$jar" -d "$T/classes"
    done
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -J "$T/generated-sources/r" --extra-packages "$extra" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lantalin.secure
PROPS

gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/native/security.c -o "$T/native/libsecurity.so"
