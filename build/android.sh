#!/usr/bin/env bash
# Unpacks the AARs that Maven copied (their classes.jar and libs/ into the class folders) and makes
# the R classes (the app's and each AAR's package) and the resource APK that Robolectric
# loads, with Debian's aapt, from src/main/res and the unpacked AARs' res folders.
# Usage: build/android.sh <build dir>
set -euo pipefail
cd "$(dirname "$0")/.."
out="$1"
framework=/usr/share/android-framework-res/framework-res.apk
unpack() { # <aar folder> <class folder>
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    d="$out/aar/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d" && mkdir -p "$d" && unzip -qo "$f" -d "$d"
      for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi; done
    fi
  done
}
unpack "$out/aar-files/main" "$out/classes"
unpack "$out/aar-files/test" "$out/test-classes"
rm -rf "$out/generated-sources/r" && mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
res_args=(-S src/main/res)
if [ -d src/main/assets ]; then res_args+=(-A src/main/assets); fi
packages=()
for aar in "$out"/aar/*/; do
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then res_args+=(-S "$aar/res"); fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ]; then packages+=("$pkg"); fi
done
# the app's component package and a stand-in library read an R of their own package
packages+=(com.telnetec.obiwan.component com.zendesk.sdk)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I "$framework" -J "$out/generated-sources/r" --extra-packages "$extra" \
  -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$(cd "$out" && pwd)/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.telnetec.obiwan
PROPS
