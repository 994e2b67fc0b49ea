#!/usr/bin/env bash
# Build step (run by the pom in generate-sources): unpacks the aar dependencies (classes into target/classes or
# target/test-classes, res/ for aapt), runs Debian's aapt to make R.java for the app and its libraries and the
# resource apk, and writes the test_config.properties that Robolectric reads.
set -euo pipefail
JAR=${1:-jar}
BASE=$(cd "$(dirname "$0")/.." && pwd)
T=$BASE/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/x" "$T/generated-sources/r" "$T/res-apk"
mkdir -p "$T/aar/x" "$T/generated-sources/r" "$T/res-apk" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=(com.dortarix.devkit.about)
unpack() { # $1 aar, $2 classes dir, $3 main|test
    local dir=$T/aar/x/$3-$(basename "$1" .aar)
    mkdir -p "$dir"
    (cd "$dir" && "$JAR" xf "$1")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$2" && "$JAR" xf "$jar")
    done
    rm -rf "$2/META-INF"
    if [ "$3" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know the aapt2 shorthand <id name="x"/>
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    return 0
}
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes" main; done
for aar in "$T"/aar/test/*.aar; do
    [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes" test
done

# androidx.core refers to android:lStar (API 31), which Debian's framework-res (API 29) lacks: a tiny "android"
# package defines just that attribute with its real id.
STUB=$T/aar/x/android-stub
mkdir -p "$STUB/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$STUB/AndroidManifest.xml"
cat > "$STUB/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$STUB/AndroidManifest.xml" -S "$STUB/res" -F "$STUB/android-stub.apk" 2>&1 | grep -v 'beyond type entryCount' || true

extra=$(IFS=:; echo "${packages[*]}")
assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res_args[@]}" \
    "${assets[@]}" -I "$FRAMEWORK" -I "$STUB/android-stub.apk" -m -J "$T/generated-sources/r" \
    --extra-packages "$extra" -F "$T/res-apk/resources.ap_" 2>&1 | grep -v 'beyond type entryCount' || true
rm -f "$T/generated-sources/r/com/dortarix/staging/Manifest.java" # the hand-written Manifest.java holds the permissions
[ -f "$T/res-apk/resources.ap_" ] || { echo "aapt failed"; exit 1; }

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/res-apk/resources.ap_
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=com.dortarix.staging
PROPS
