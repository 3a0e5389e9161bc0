#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into the class paths, res/ for aapt)
# and runs Debian's aapt to build the resource table and the libraries' R classes.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target; X=$T/aar/x; GEN=$T/generated-sources/aapt
rm -rf "$X" "$GEN"; mkdir -p "$X" "$GEN" $T/classes $T/test-classes
res=(); pkgs=()
for a in $T/aar/test/*.aar; do
  n=$(basename "$a" .aar); d=$X/$n; unzip -qo "$a" -d "$d"
  out=$T/test-classes; [ -e "$T/aar/main/$n.aar" ] && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  [ "$out" = $T/classes ] || continue
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=""/> nor attributes newer than API 29 (android:lStar).
    { grep -rlE '<id name=|lStar' "$d/res" || true; } | xargs -r sed -i -E 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g; s#\s*android:lStar="[^"]*"##g; /<attr name="android:lStar"/d'
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then pkgs+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$GEN" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $T/resources.ap_
# The app's own R.java is checked in; res/values/public.xml keeps the table's ids equal to it.
rm -rf "$GEN/ru"
# androidx.core links against ColorStateListItem_android_lStar, which aapt could not emit.
for f in $(grep -rl 'int ColorStateListItem_lStar' "$GEN"); do
  sed -i -E 's#(public static( final)? int ColorStateListItem_lStar\s*=\s*([^;]+);)#\1 public static\2 int ColorStateListItem_android_lStar=\3;#' "$f"
done
