#!/usr/bin/env bash
# Android part of the Maven build (run by the pom in generate-sources, from the project folder):
# unpacks the AARs that Maven copied to target/aar/{main,test}, puts their classes into
# target/classes (test ones into target/test-classes), compiles src/main/res and the libraries'
# res with Debian's aapt into target/resources.ap_ and the libraries' R classes, and tells
# Robolectric where the manifest and the compiled resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
GEN=$T/generated-sources/aapt
rm -rf $T/aar/x "$GEN"
mkdir -p $T/classes $T/test-classes/com/android/tools "$GEN"

for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  for aar in $T/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    # test holds every scope's AARs: only those missing from main are the tests' own.
    [ $scope = test ] && [ -e "$T/aar/main/$(basename "$aar")" ] && continue
    d=$T/aar/x/$scope/$(basename "$aar" .aar)
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d $classes
    done
  done
done

res=(); packages=()
for d in $(ls -d $T/aar/x/main/* | LC_ALL=C sort); do
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> in values files.
    { grep -rlE '<id name=' "$d/res" --include='*.xml' || true; } | xargs -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<id name="([^"]*)"[[:space:]]*></id>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I $FRAMEWORK -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
# The committed R.java is the app's R.
rm -f "$GEN/ro/alrezo/wificamlocal/R.java"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ro.alrezo.wificamlocal
PROPS
