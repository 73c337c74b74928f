#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources, from the project root. Unpacks the AARs that
# maven-dependency-plugin copied into target/aar (classes into target/classes, androidx.test ones
# into target/test-classes), makes R and target/resources.ap_ with aapt from the app's and the AARs'
# resources, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
rm -rf target/aar-unpacked target/generated-sources/r
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
package() { grep -o 'package="[^"]*"' "$1" | cut -d'"' -f2; }
res=() pkgs=()
for aar in target/aar/*.aar; do
    dir=target/aar-unpacked/$(basename "$aar" .aar)
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    case $dir in
        */androidx.test.*) classes=target/test-classes ;;
        *) classes=target/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ "$classes" = target/classes ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(package "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J target/generated-sources/r -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=$(package src/main/AndroidManifest.xml)
END
