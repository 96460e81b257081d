#!/usr/bin/env bash
# Part of the Maven build (generate-sources): puts the classes of the AARs that Maven copied to
# target/aar on the class paths, and builds the resource apk and the libraries' R classes with
# Debian's aapt, from this app's res, Capacitor's res and each AAR's res.
#   $1  Maven's target directory   $2  Capacitor's src/main (from node_modules)
set -euo pipefail
target=$1
capacitor=$2
project=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
[ -f "$framework" ] || { echo "android-build: install aapt and android-framework-res" >&2; exit 1; }
[ -d "$capacitor" ] || { echo "android-build: run npm ci first" >&2; exit 1; }

work=$target/aar/unpacked
mkdir -p "$work" "$target/classes" "$target/test-classes" "$target/assets"
packages=(com.getcapacitor.android)
resources=(-S "$project/src/main/res" -S "$capacitor/res")

# Unzips an AAR once; its classes go to the given class folder.
unpack() {
  local aar=$1 classes=$2 name
  name=$(basename "$aar" .aar)
  if [ ! -d "$work/$name" ]; then
    mkdir -p "$work/$name.tmp"
    unzip -q -o "$aar" -d "$work/$name.tmp"
    for jar in "$work/$name.tmp"/classes.jar "$work/$name.tmp"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    mv "$work/$name.tmp" "$work/$name"
  fi
}

for aar in "$target"/aar/main/*.aar; do
  unpack "$aar" "$target/classes"
  name=$(basename "$aar" .aar)
  dir=$work/$name
  package=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)
  [ -n "$package" ] && packages+=("$package")
  [ -d "$dir/res" ] || continue
  # aapt v1 refuses AAPT2's <id name=".."/>, qualifiers of API 30 and above, and android:lStar.
  if [ ! -d "$dir/res-aapt" ]; then
    mkdir -p "$dir/res-aapt"
    for folder in "$dir"/res/*; do
      [[ $(basename "$folder") =~ -v(3[0-9]|[4-9][0-9])($|-) ]] && continue
      cp -r "$folder" "$dir/res-aapt/"
    done
    find "$dir/res-aapt" -name '*.xml' -path '*values*' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
  fi
  resources+=(-S "$dir/res-aapt")
done

for aar in "$target"/aar/test/*.aar; do
  [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

cp -r "$capacitor/assets/." "$project/src/main/assets/." "$target/assets/"
gen=$target/generated-sources/aapt
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --min-sdk-version 23 --target-sdk-version 34 \
  -M "$project/src/main/AndroidManifest.xml" "${resources[@]}" -A "$target/assets" \
  -I "$framework" -F "$target/resources.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The app's own R classes are the ones in src/main/java, with their ids pinned in public.xml.
rm -rf "$gen/com/vellenia/android"

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
