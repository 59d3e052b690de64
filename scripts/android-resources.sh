#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class paths (main AARs in
# target/classes, test-only ones in target/test-classes), makes R for the app and for every
# library package with resources with Debian's aapt, compiles R, and writes the resource APK and
# the test config that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$(pwd)
t=$top/target
x=$t/aar-unpacked
gen=$t/generated-sources/r
rm -rf "$x" "$gen"
mkdir -p "$x" "$gen" "$t/classes" "$t/test-classes/com/android/tools"

res=()
packages=()
for aar in "$t"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    d=$x/$name
    mkdir -p "$d"
    unzip -q -o "$aar" -d "$d"
    out=$t/test-classes
    [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
        # aapt1 rejects the <id name="x"/> shorthand of newer AARs.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$d/res")
        packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done

# android:lStar (API 31) is missing from Debian's framework-res: a tiny framework APK declares it.
attrs=$t/framework-attrs
mkdir -p "$attrs/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$attrs/AndroidManifest.xml"
cat > "$attrs/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$attrs/AndroidManifest.xml" -S "$attrs/res" -F "$attrs/attrs.apk"
# The framework APKs' entry counts differ, which aapt reports once per lookup: those lines are dropped.

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -I "$attrs/attrs.apk" -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$gen" -F "$t/resources.ap_" 2> >(grep -v 'ResourceType W' >&2)

javac -nowarn -encoding UTF-8 -d "$t/classes" $(find "$gen" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.elmetro.aquaticdemo
PROPS
