#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin copy-dependencies has
# copied every AAR dependency into <build dir>/aar-files.
#  1. puts each AAR's classes.jar + libs/*.jar on the compile/test classpath (unzipped into classes/)
#  2. pins the app's resources to the ids of the hand-written R.java (public.xml, made here)
#  3. compiles app res + all library res with Debian's aapt into one resource apk (binary resources
#     for Robolectric) and generates R.java for every library package (--extra-packages).
set -euo pipefail
BASE=${1:?basedir}
T=${2:-$BASE/target}
AARS="$T/aars"
FW=/usr/share/android-framework-res/framework-res.apk
GEN="$T/generated-sources/aapt-r"
LIBRES="$T/aar-res"
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }

PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
PKGDIR=${PKG//.//}
APPRES="$T/app-res"
rm -rf "$GEN" "$LIBRES" "$AARS" "$APPRES" && mkdir -p "$GEN" "$LIBRES" "$AARS" "$T/classes" "$T/merged-assets"
cp -r "$BASE/src/main/res" "$APPRES"
python3 "$BASE/scripts/public-xml.py" "$BASE/src/main/java/$PKGDIR/R.java" "$APPRES"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar)
  unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'assets/*' 'AndroidManifest.xml' 'R.txt' -d "$AARS/$n" 2>/dev/null || [ $? -eq 11 ]
done

pkgs=()
resargs=()
i=0
while IFS= read -r man; do
  d=$(dirname "$man")
  # 1. classes
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' 2>/dev/null || true
  done
  # 2. resources
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$man" | head -1)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then
    i=$((i+1))
    cp -r "$d/res" "$LIBRES/$i"
    resargs+=(-S "$LIBRES/$i")
  fi
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
  if [ -d "$d/assets" ]; then cp -r "$d/assets/." "$T/merged-assets/"; fi
done < <(find "$AARS" -name AndroidManifest.xml | sort)

# aapt 10 (API 29 framework-res) does not know attributes added in API 30+; drop references to them.
# android:lStar (API 31) is used by androidx.core's ColorStateListItem styleable + color state lists.
grep -rlE "android:(lStar)" "$LIBRES" 2>/dev/null | while read -r f; do
  sed -i -E '/<attr name="android:lStar"[^>]*\/>/d; s/ android:lStar="[^"]*"//g' "$f"
done

# aapt2-only shorthand <id name="x"/> (lifecycle, savedstate, activity ...): aapt1 wants <item type="id">.
grep -rlE '<id name=' "$LIBRES" 2>/dev/null | while read -r f; do
  sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' "$f"
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "aar-prepare: ${#resargs[@]} res args, $(printf '%s\n' "${pkgs[@]}" | sort -u | wc -l) R packages"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$APPRES" "${resargs[@]}" \
  -I "$FW" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$T/app-res.ap_"
# androidx.core's ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar, which
# no longer exists after dropping android:lStar above: alias it to the library's own app:lStar index so
# the field links (no NoSuchFieldError) and lStar given as app:lStar still works.
grep -rl 'ColorStateListItem_lStar = ' "$GEN" | while read -r f; do
  grep -q 'ColorStateListItem_android_lStar' "$f" || \
  sed -i -E 's/^(\s*)public static (final )?int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' "$f"
done
# The app keeps its hand-written R (ids pinned by res/values/public.xml): drop aapt's copy.
# ...but first check that every id in the hand-written R equals what aapt assigned (public.xml pins).
HAND="$BASE/src/main/java/$PKGDIR/R.java"
if [ -f "$HAND" ]; then
  # names the hand-written R holds but res/ does not ship are skipped: aapt assigned them nothing
  python3 "$BASE/scripts/public-xml.py" --check "$HAND" "$GEN/$PKGDIR/R.java"
  echo "aar-prepare: hand-written R ids match aapt output"
fi
rm -f "$GEN/$PKGDIR/R.java"
echo "aar-prepare: wrote $T/app-res.ap_"
