#!/usr/bin/env bash
# Puts the AAR dependencies' classes on the class paths and makes R and the resource package with aapt.
set -euo pipefail
t=target; res=(); pkgs=()
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aar/all/*.aar; do
    n=$(basename "$aar" .aar); d=$t/aar/x/$n; out=$t/test-classes
    unzip -qo "$aar" -d "$d"
    if [ -e "$t/aar/main/$n.aar" ]; then
        out=$t/classes
        [ -d "$d/res" ] && res+=(-S "$d/res")
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
        [ -s "$d/R.txt" ] && [ "$p" != me.dm7.barcodescanner.zxing ] && pkgs+=("$p")
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$out"; done
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
find $t/generated-sources/r -name Manifest.java -delete
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=co.alvedex.sandbox_activation18
PROPS
