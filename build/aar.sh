#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into $T/aars: their classes into $T/classes, and their
# resources, together with src/main/res, into the resource package that Robolectric loads
# ($T/resources.ap_) and the R classes ($T/generated-sources/r). Needs Debian's aapt2 and
# android-framework-res.
set -euo pipefail
T=$1
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/aar" "$T/flat" "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"

for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar/$name
  [ -f "$d/.done" ] && [ "$d/.done" -nt "$aar" ] && continue
  rm -rf "$d"; mkdir -p "$d"
  unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
  done
  if [ -d "$d/res" ]; then
    # API 29's framework lacks android:lStar; this keeps the field name that core's code reads.
    grep -rl '<attr name="android:lStar"/>' "$d/res" 2>/dev/null | xargs -r sed -i 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|' || true
    aapt2 compile --dir "$d/res" -o "$T/flat/$name.zip"
  fi
  touch "$d/.done"
done

rm -f "$T/flat/project.zip"
aapt2 compile --dir src/main/res -o "$T/flat/project.zip"

pkgs=com.dravavia.common:com.dravavia.utils
libs=()
for d in "$T"/aar/*/; do
  name=$(basename "$d")
  [ -f "$T/flat/$name.zip" ] && libs+=(-R "$T/flat/$name.zip")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs="$pkgs:$p"
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$T/generated-sources/r"; mkdir -p "$T/generated-sources/r"
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest src/main/AndroidManifest.xml \
  --java "$T/generated-sources/r" --extra-packages "$pkgs" --auto-add-overlay \
  "${assets[@]}" "${libs[@]}" -R "$T/flat/project.zip"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.dravavia.mggo
PROPS
