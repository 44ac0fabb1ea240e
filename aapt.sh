#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): unpacks each AAR, puts its classes beside
# the app's (test-only AARs beside the tests'), and has Debian's aapt make R and the resource
# package from the app's res/ and every AAR's res/.
# Arguments: target dir, main classes dir, test classes dir.
set -e
target=$1
unpack() {
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "../$(basename "$a")")
    if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar"); fi
  done
}
mkdir -p "$2" "$3" "$target/generated-sources/r"
unpack "$target/aar" "$2"
unpack "$target/test-aar" "$3"
res=()
for d in "$target"/aar/*/; do [ -d "$d/res" ] && res+=(-S "$d/res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/gpi.ap_" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.compat:android.support.coreui:android.support.coreutils:android.support.fragment:android.support.v7.recyclerview:android.support.transition:android.support.graphics.drawable:android.support.graphics.drawable.animated:android.support.mediacompat:android.support.v4:android.arch.lifecycle
