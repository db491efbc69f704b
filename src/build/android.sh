#!/usr/bin/env bash
# Android build steps that Maven runs at generate-sources (see pom.xml): unpacks the AARs onto the
# class path, makes R and the resource APK with Debian's aapt, compiles native-lib with gcc, and
# writes what Robolectric and the host JVM read (test_config.properties, the FileDescriptor patch).
# Arguments: project dir, JDK home, path of the ASM jar.
set -euo pipefail
base=$1; jdk=$2; asm=$3
target=$base/target
rm -rf "$target/aar-x"
mkdir -p "$target/aar-x" "$target/classes" "$target/generated-sources/r" "$target/native" \
    "$target/test-classes/com/android/tools" "$target/patch"

res=(-S "$base/src/main/res")
pkgs=com.ZalreVio.DoubLinksLIB
for aar in "$target"/aar/*.aar; do
    d=$target/aar-x/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$target/classes"
    if [ -d "$d/res" ]; then
        { grep -rlE '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g'
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$pkgs" -F "$target/resources.ap_"

gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$target/native/libnative-lib.so" "$base"/src/main/cpp/*.c -lpthread

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ZalreVio.DoubLinks
PROPS

"$jdk/bin/java" -cp "$asm" "$base/stubs/host/com/ZalreVio/host/PatchFileDescriptor.java" "$target/patch"
