#!/usr/bin/env bash
# Android side of the Maven build: unpacks the AARs' classes onto the class paths, links the app's
# resources (with the libraries' ones) into the resource file Robolectric loads, and builds the
# native fdsan workaround the device plugin loads. Arguments: the build folder, the JDK home.
set -euo pipefail
target=$1
jdk=$2
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # AAR folder, class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qq -o "$jar" -d "$2"
    done
    rm -rf "$tmp"
  done
  rm -rf "$2/META-INF"
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# Library resources, made readable for aapt 1: no -v30+ folders, no API 31 attributes, ids as items.
work=$target/aapt
rm -rf "$work" && mkdir -p "$work/res" "$work/gen"
sources=(-S "$base/src/main/res")
packages=()
for aar in "$target"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/res/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/res" ] || continue
  find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
  find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  sources+=(-S "$dir/res")
done
assets=()
[ -d "$base/src/test/assets" ] && assets=(-A "$base/src/test/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${sources[@]}" "${assets[@]}" \
  -I "$framework" -F "$target/resources.ap_" -J "$work/gen" --extra-packages "$extra"
# The committed com.sysanex.front.R stays; the libraries' R classes are compiled beside the AAR classes.
find "$work/gen" -name R.java ! -path '*/com/sysanex/front/*' > "$work/r-sources"
"$jdk/bin/javac" -nowarn -d "$target/classes" @"$work/r-sources"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.sysanex.front
PROPS

mkdir -p "$target/native"
for lib in fdsanfix cdvfdsanfix; do
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/lib$lib.so" \
    "$base/src/main/c/fdsanfix.c" -ldl
done
