#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources.
# usage: android-prepare.sh AAPT FRAMEWORK_RES_APK TARGET_DIR CLASSES_DIR TEST_CLASSES_DIR R_PACKAGE
#  1. unpack each AAR copied by maven-dependency-plugin into TARGET_DIR/aars/<artifact>/ and its
#     classes.jar (+ libs/*.jar) into CLASSES_DIR (test-scope AARs: TEST_CLASSES_DIR)
#  2. aapt v1: compile src/main/res, src/main/assets and every AAR's res/ into TARGET_DIR/app.ap_ and
#     write R.java in R_PACKAGE and for every AAR package (AAR classes.jar holds no R classes)
set -euo pipefail
AAPT=$1 FW=$2 T=$3 CLASSES=$4 TEST_CLASSES=$5 RPKG=$6
BASE=$(cd "$(dirname "$0")/.." && pwd)
GEN=$T/generated-sources/r

unpack() { # $1: folder of .aar files, $2: folder for the unpacked AARs, $3: classes folder
  rm -rf "$2" && mkdir -p "$2" "$3"
  local aar d j
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$2/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -q -o "$j" -d "$3"
    done
  done
  rm -f "$3/META-INF/MANIFEST.MF"
}
unpack "$T/aar/main" "$T/aars" "$CLASSES"
unpack "$T/aar/test" "$T/aars-test" "$TEST_CLASSES"

# aapt v1 does not know the <id name="..."/> shorthand that newer AAR values.xml files use
sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' "$T"/aars/*/res/values*/*.xml

res=(-S "$BASE/src/main/res")
pkgs=()
for d in "$T"/aars/*/; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN" && mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${res[@]}" -A "$BASE/src/main/assets" \
  -I "$FW" -J "$GEN" --custom-package "$RPKG" --extra-packages "$extra" -F "$T/app.ap_"
