#!/usr/bin/env bash
# Unpacks the support-library AARs into the build and makes R with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES=()
PKGS=()
for a in $T/aar/*.aar; do
    n=$(basename "$a" .aar)
    d=$T/aar-x/$n
    unzip -qq -o "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        unzip -qq -o "$d/classes.jar" -d $T/classes -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
        RES+=(-S "$d/res")
        PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
# Robolectric's own AAR dependencies (androidx.test) go on the test class path.
for a in $T/aar-test/*.aar; do
    [ -f "$a" ] || continue
    d=$T/aar-x/$(basename "$a" .aar)
    unzip -qq -o "$a" classes.jar -d "$d"
    mkdir -p $T/test-classes
    unzip -qq -o "$d/classes.jar" -d $T/test-classes -x 'META-INF/*' || [ $? -eq 11 ]
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
    $([ -d src/main/assets ] && echo -A src/main/assets) \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$EXTRA"
# aapt writes the app's Manifest.java too; the project keeps its own.
rm -f $T/generated-sources/r/com/baidu/imesceneinput/Manifest.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOP
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOP
