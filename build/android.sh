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

# The manifest given to aapt (and read by Robolectric): the app's, with the permissions and
# application components of the libraries' manifests merged in, as Android's manifest merger does.
mkdir -p $T/manifest
python3 - src/main/AndroidManifest.xml $T/manifest/AndroidManifest.xml $(ls $T/aar/x/main/*/AndroidManifest.xml | LC_ALL=C sort) <<'PY'
import sys, xml.etree.ElementTree as ET
A = '{http://schemas.android.com/apk/res/android}'
ET.register_namespace('android', A[1:-1])
app_manifest = ET.parse(sys.argv[1]); root = app_manifest.getroot(); application = root.find('application')
package = root.get('package')
def key(e): return e.tag, e.get(A + 'name')
def clean(e, lib):
    for k in [k for k in e.attrib if k.startswith('{http://schemas.android.com/tools}')]: del e.attrib[k]
    for k, v in e.attrib.items(): e.set(k, v.replace('${applicationId}', package))
    if e.tag in ('activity', 'service', 'provider', 'receiver') and e.get(A + 'name', '').startswith('.'): e.set(A + 'name', lib + e.get(A + 'name'))
    for c in e: clean(c, lib)
permissions = {key(e) for e in root.findall('uses-permission')}
components = {key(e): e for e in application}
for path in sys.argv[3:]:
    lib = ET.parse(path).getroot()
    for e in lib.findall('uses-permission'):
        if key(e) not in permissions: permissions.add(key(e)); clean(e, lib.get('package')); root.insert(list(root).index(application), e)
    for e in lib.findall('application/*'):
        clean(e, lib.get('package'))
        if key(e) in components:  # one component declared by several libraries: join their meta-data
            mine = components[key(e)]; names = {key(m) for m in mine}
            mine.extend(m for m in e if key(m) not in names)
        else: components[key(e)] = e; application.append(e)
app_manifest.write(sys.argv[2], encoding='utf-8', xml_declaration=True)
PY

aapt package -f -m --auto-add-overlay --non-constant-id -M $T/manifest/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I $FRAMEWORK -J "$GEN" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F $T/resources.ap_
# The committed R.java is the app's R.
rm -f "$GEN/ro/alrezo/wificamlocal/R.java"

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/manifest/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=ro.alrezo.wificamlocal
PROPS
