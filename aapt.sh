#!/bin/bash
# Run by the pom in generate-sources: unpacks the AARs that Maven copied into target/aar and
# target/aar-test, puts their classes on the class paths and makes R with Debian's aapt.
set -eu
cd target
for aar in aar*/*/*.aar; do unzip -qo "$aar" -d "$(dirname "$aar")"; done
# aapt 1 knows no <id name="..."/> tag
sed -i 's/<id name=/<item type="id" name=/g' aar/*/res/values/values.xml
for jar in aar/*/classes.jar; do unzip -qo "$jar" -d classes; done
for jar in aar-test/*/classes.jar; do unzip -qo "$jar" -d test-classes; done
res=$(for dir in aar/*/res; do printf -- ' -S %s' "$dir"; done)
packages=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | paste -sd:)
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F app.ap_
