#!/bin/bash
# Unpacks the AARs that copy-dependencies left in target/aar, puts their classes on the class path
# and has aapt build R.java and the resources file, which Robolectric finds through
# test_config.properties.
set -e
cd "$(dirname "$0")"
root=$PWD
cd target
res=(-S ../src/main/res)
for aar in aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    values=$dir/res/values/values.xml
    if [ -d "$dir/res" ]; then
        # This aapt knows neither the <id> tag nor the framework's android:lStar (API 31).
        [ ! -f "$values" ] || sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/g' "$values"
        res+=(-S "$dir/res")
    fi
done
mkdir -p generated-sources/r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_ \
    --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup
cat > test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$root/target/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
END
