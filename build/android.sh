#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin) in generate-sources. Maven puts no AAR on a class path: this
# unpacks the AARs copied to target/aars, puts their classes.jar into target/classes (test-only
# AARs into target/test-classes), and runs Debian's aapt once for the app and every AAR package,
# which writes R.java and target/resources.ap_ with ids that agree. Robolectric reads the manifest
# and that apk through com/android/tools/test_config.properties on the test class path.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for kind in app test; do
    out=$t/classes
    [ "$kind" = test ] && out=$t/test-classes
    for aar in "$t"/aars/$kind/*.aar; do
        [ -e "$aar" ] || continue
        # The test scope copies the app's AARs too: only the test-only ones go to test-classes.
        [ "$kind" = test ] && [ -e "$t/aars/app/$(basename "$aar")" ] && continue
        d=$t/aar/$(basename "$aar" .aar)
        mkdir -p "$d"
        (cd "$d" && jar xf "$aar")
        [ -f "$d/classes.jar" ] && (cd "$out" && jar xf "$d/classes.jar")
        if [ "$kind" = app ] && [ -d "$d/res" ]; then
            # aapt v1 rejects <id name="…"/> in values files.
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
            res+=(-S "$d/res")
            pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
    -F "$t/resources.ap_" --extra-packages "$extra" -S "$top/src/main/res" "${res[@]}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.privalio.gpstracking
PROPS
