#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources.
#  - merges classes.jar (+ libs/*.jar) of every AAR into target/classes (main) or target/test-classes (test-only)
#  - compiles app + AAR resources with Debian's aapt into target/aapt/resources.ap_
#  - generates R.java for every AAR package (NOT the app package: its R.java is hand-written)
#  - writes Robolectric's com/android/tools/test_config.properties
set -euo pipefail
BASE="$1"; OUT="$2"
AARS="$OUT/aars"; WORK="$OUT/aapt"; GEN="$OUT/generated-sources/aapt"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.galmenex.faisuite
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
stamp="$WORK/.stamp"
if [[ -f "$stamp" && "$stamp" -nt "$BASE/pom.xml" && -z "$(find "$BASE/src/main/res" "$BASE/src/main/AndroidManifest.xml" "$BASE/scripts" -newer "$stamp" 2>/dev/null)" ]]; then
  echo "[android-resources] up to date"; exit 0
fi
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK/r" "$WORK/res" "$GEN" "$OUT/classes" "$OUT/test-classes/com/android/tools"

# 0. explode AARs (maven-dependency-plugin has no 'aar' unarchiver)
X="$AARS/x"; rm -rf "$X"; mkdir -p "$X"
for a in "$AARS"/all/*.aar; do n=$(basename "$a" .aar); unzip -qo "$a" -d "$X/$n"; done

# 1. classes
for d in "$X"/*/; do
  name=$(basename "$d")
  if [[ -f "$AARS/main/$name.aar" ]]; then dest="$OUT/classes"; else dest="$OUT/test-classes"; fi
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [[ -f "$j" ]]; then unzip -qo "$j" -d "$dest"; fi
  done
done
rm -f "$OUT"/classes/module-info.class "$OUT"/test-classes/module-info.class

# 2. resources: app first (wins), then each AAR res dir, sanitised for aapt 1 + API-29 framework-res
resargs=(-S "$BASE/src/main/res")
pkgs=()
for d in "$X"/*/; do
  name=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [[ -n "$pkg" && "$pkg" != "$APP_PKG" ]] && pkgs+=("$pkg")
  if [[ -d "$d/res" && -n "$(ls -A "$d/res")" ]]; then
    cp -r "$d/res" "$WORK/res/$name"
    resargs+=(-S "$WORK/res/$name")
  fi
done
# attributes unknown to the API-29 framework-res.apk; otherwise, with -J:
#   ERROR: In <declare-styleable> ColorStateListItem, unable to find attribute android:lStar
find "$WORK/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E '/android:lStar/d'
# aapt 1 does not know the <id name="x"/> shorthand ("error: Found tag id where item is expected")
find "$WORK/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]+)"[[:space:]]*></id>#<item type="id" name="\1"/>#g'

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
echo "[android-resources] ${#resargs[@]} -S args, $(tr : "\n" <<<"$extra" | wc -l) extra R packages"
cmd=(aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$BASE/src/main/AndroidManifest.xml" \
  "${resargs[@]}" \
  -I "$FRAMEWORK" \
  --min-sdk-version 26 --target-sdk-version 34 \
  --non-constant-id \
  --extra-packages "$extra" \
  -J "$WORK/r" \
  -F "$WORK/resources.ap_")
printf '%q ' "${cmd[@]}" > "$WORK/aapt-command.txt"; echo >> "$WORK/aapt-command.txt"
"${cmd[@]}"
# library R classes only; the app package R.java is hand-written in src/main/java
rm -f "$WORK/r/${APP_PKG//.//}/R.java"
cp -r "$WORK/r/." "$GEN/"
cp "$BASE/src/main/AndroidManifest.xml" "$WORK/AndroidManifest.xml"

cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$WORK/AndroidManifest.xml
android_resource_apk=$WORK/resources.ap_
android_custom_package=$APP_PKG
PROPS
touch "$stamp"
echo "[android-resources] done: $(ls -la "$WORK/resources.ap_")"
