#!/bin/bash
# Makes AAR dependencies usable by a plain Maven/JVM (Kotlin + Robolectric) build:
#  1. classes.jar (+ libs/*.jar) of every AAR  -> <classes dir>  (target/classes is on the compile and test class paths)
#  2. R.java for the app and for every AAR package, with real 0x7f ids (aapt v1), compiled into <classes dir>
#  3. <target>/resources.ap_ : binary resources (app + all library res) + assets (app + all AAR assets) that Robolectric loads;
#     the merged assets are also left in <target>/assets (pdfbox-android reads its fonts/cmaps from there, ML Kit its models)
# usage: aar-prep.sh <dir with *.aar> <classes dir> <target dir> <src/main dir (AndroidManifest.xml, res/)>
# env:   FRAMEWORK_RES  android.jar-like zip with resources.arsc to link against (the pom passes Debian's framework-res.apk)
set -euo pipefail
AARS=$1 CLASSES=$2 TARGET=$3 MAIN=$4
FRAMEWORK=${FRAMEWORK_RES:?set FRAMEWORK_RES}
EX=$TARGET/aars-x     # exploded AARs
GEN=$TARGET/gen-r     # generated R.java files
STAMP=$TARGET/aar-prep.stamp
if [ -f "$STAMP" ] && [ -z "$(find "$0" "$AARS" "$MAIN/res" "$MAIN/assets" "$MAIN/AndroidManifest.xml" -newer "$STAMP" -print -quit 2>/dev/null)" ]; then
  echo "aar-prep: up to date"; exit 0
fi
ASSETS=$TARGET/assets
rm -rf "$EX" "$GEN" "$ASSETS" && mkdir -p "$EX" "$GEN" "$CLASSES" "$ASSETS"
RES=() PKGS=()
for aar in "$AARS"/*.aar; do
  d=$EX/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'R.txt' 'AndroidManifest.xml' 'assets/*' 2>/dev/null || true
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$ASSETS/"; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$CLASSES" -x 'META-INF/MANIFEST.MF' 'module-info.class' 2>/dev/null || true; fi
  done
  # every library with resources of its own or an R.txt gets its R class (compose-ui, lifecycle, savedstate... read R.id.* at run time)
  if [ -d "$d/res" ] || [ -s "$d/R.txt" ]; then
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
done
# all classes.jar share one directory: two AARs with the same META-INF/<module>.kotlin_module would hide
# each other's top-level Kotlin functions, so refuse that (none among the current AARs)
dups=$(for j in "$EX"/*/classes.jar; do unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true; done | sort | uniq -d)
if [ -n "$dups" ]; then echo "aar-prep: kotlin_module name clash: $dups" >&2; exit 1; fi
# aapt v1 knows <item type="id" name="x"/> but not aapt2's short form <id name="x"/> (lifecycle, savedstate, activity use it)
find "$EX" -path '*/res/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
# Debian's framework-res (API 29) lacks android:lStar (androidx.core's ColorStateListItem): drop it from the copies
find "$EX" -path '*/res/*' -name '*.xml' -exec sed -i -E -e 's#<attr name="android:lStar"[^>]*/>##g' -e 's#android:lStar="[^"]*"##g' {} +
APP_RES=(); if [ -d "$MAIN/res" ]; then APP_RES=(-S "$MAIN/res"); fi
if [ -d "$MAIN/assets" ]; then cp -r "$MAIN/assets/." "$ASSETS/"; fi   # the app's own assets win
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$MAIN/AndroidManifest.xml" "${APP_RES[@]}" "${RES[@]}" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -A "$ASSETS" -I "$FRAMEWORK" -J "$GEN" -F "$TARGET/resources.ap_"
# the app's own R is src/main/java/.../R.java (ids pinned by res/values/public.xml)
APP_PKG=$(grep -o 'package="[^"]*"' "$MAIN/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
rm -f "$GEN/${APP_PKG//.//}/R.java"
javac -nowarn -encoding UTF-8 -d "$CLASSES" $(find "$GEN" -name R.java)
touch "$STAMP"
echo "aar-prep: $(ls "$AARS"/*.aar | wc -l) AARs, ${#PKGS[@]} library R classes, $(( ${#RES[@]} / 2 )) res dirs"
