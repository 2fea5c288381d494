#!/bin/sh
# Merges the resources of the AndroidX libraries the screens use (AARs in $1/lib-aar) with res/ through
# Debian's aapt, as an Android build does: R for com.vallerex and for each library package (their
# classes read their own R), and the resource table Robolectric loads. aapt 1 knows neither the
# newer <id name=".."/> form nor android:lStar (API 31), so the copies are turned into its forms.
# Arguments: build directory, manifest, framework-res.apk, module directory, the jar tool.
set -e
out="$1/lib-res"
rm -rf "$out"
mkdir -p "$out"
S=""
for aar in "$1"/lib-aar/*.aar; do
  n=$(basename "$aar" .aar)
  mkdir -p "$out/$n"
  (cd "$out/$n" && "$5" xf "$aar" res AndroidManifest.xml)
  [ -d "$out/$n/res" ] || continue
  find "$out/$n/res" -path '*values*' -name '*.xml' -exec sed -i -e 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' -e '/android:lStar/d' {} +
  S="$S -S $out/$n/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/$n/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay -J "$1/generated-sources/r" -M "$2" -S "$4/src/main/res" $S -I "$3" \
  -F "$1/resources.ap_" --extra-packages "${P#:}"
