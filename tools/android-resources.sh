#!/usr/bin/env bash
# Compiles and links the Android resources of the app, Capacitor and every unpacked AAR
# with Debian's aapt2, producing:
#   target/generated-sources/android-r/   R.java for com.getcapacitor.android and each AAR package
#   target/android/resources.apk          binary resources + manifest + assets, for Robolectric
#   target/test-classes/com/android/tools/test_config.properties
# Usage: tools/android-resources.sh <basedir>
set -euo pipefail
BASE=$(cd "${1:-.}" && pwd)
T="$BASE/target"
AARS="$T/aars"
CAP="$BASE/node_modules/@capacitor/android/capacitor/src/main"
APP="$BASE/src/main/android"
FW=/usr/share/android-framework-res/framework-res.apk
OUT="$T/android"
GEN="$T/generated-sources/android-r"
APP_PKG=uk.org.mimeren.mylifemysay.preview

command -v aapt2 >/dev/null || { echo "aapt2 missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install android-framework-res" >&2; exit 1; }
[ -d "$CAP" ] || { echo "$CAP missing: run npm ci" >&2; exit 1; }

rm -rf "$OUT" "$GEN" "$AARS"

# 0. Unpack each AAR (copied to target/aar-files by maven-dependency-plugin) into target/aars/NAME,
#    and its classes.jar (plus libs/*.jar) into target/classes, which is on the compile and test
#    class paths. 'jar' is used rather than unzip: it ships with every JDK.
mkdir -p "$AARS" "$T/classes"
for aar in "$T"/aar-files/*.aar; do
  name=$(basename "$aar" .aar)
  mkdir -p "$AARS/$name"
  (cd "$AARS/$name" && jar xf "$aar")
  for j in "$AARS/$name/classes.jar" "$AARS/$name"/libs/*.jar; do
    [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
  done
done
mkdir -p "$OUT/flat" "$OUT/shim/res/values" "$OUT/assets" "$GEN"

# 1. A tiny add-on framework package ("android", id 0x01) for attributes newer than the
#    API-29 framework-res.apk that androidx resources reference. Ids are the real API-35 ones
#    (android.R.attr in android-all 15), so the binary resources match at run time.
cat > "$OUT/shim/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$OUT/shim/AndroidManifest.xml"
aapt2 compile --dir "$OUT/shim/res" -o "$OUT/shim/res.zip"
aapt2 link --manifest "$OUT/shim/AndroidManifest.xml" -o "$OUT/framework-shim.apk" "$OUT/shim/res.zip"

# 2. Compile each library's res (lowest priority first), then Capacitor's, then the app's.
overlays=()
pkgs=()
for d in "$AARS"/*/; do
  d=${d%/}; name=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  if [ -s "$d/R.txt" ]; then
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    aapt2 compile --dir "$d/res" -o "$OUT/flat/$name.zip"
    overlays+=(-R "$OUT/flat/$name.zip")
  fi
done
aapt2 compile --dir "$CAP/res" -o "$OUT/flat/capacitor.zip"
overlays+=(-R "$OUT/flat/capacitor.zip")
pkgs+=(com.getcapacitor.android)
aapt2 compile --dir "$APP/res" -o "$OUT/flat/app.zip"
overlays+=(-R "$OUT/flat/app.zip")

# 3. Assets: Capacitor's native-bridge.js plus the app's.
cp -r "$CAP/assets/." "$OUT/assets/"
[ -d "$APP/assets" ] && cp -r "$APP/assets/." "$OUT/assets/"

# 4. Link. aapt2 also writes R.java for the app package, but it is not compiled: the app keeps its
#    hand-written R (non-final ints). Its ids are pinned with --stable-ids (from a first pass that
#    only emits ids), so the binary resources agree with it, and checked afterwards.
link() {
  aapt2 link -I "$FW" -I "$OUT/framework-shim.apk" --manifest "$APP/AndroidManifest.xml" \
    --auto-add-overlay "${overlays[@]}" "$@"
}
HAND_R="$BASE/src/main/java/${APP_PKG//.//}/R.java"
stable=()
if [ -f "$HAND_R" ]; then
  awk '/static final class [a-z_]+ *\{/ { t=$0; sub(/.*class /,"",t); sub(/ *\{.*/,"",t) }
       /public static int [A-Za-z0-9_]+ *= *[0-9]+;/ { n=$0; sub(/.*public static int /,"",n); v=n;
         sub(/ *=.*/,"",n); sub(/.*= */,"",v); sub(/;.*/,"",v); printf "%s/%s 0x%08x\n", t, n, v }' \
    "$HAND_R" | sort > "$OUT/hand-r.txt"
  link --emit-ids "$OUT/emitted-ids.txt" -o "$OUT/first-pass.apk"
  # An emitted line is "PKG:type/name = 0xID"; R field names turn '.' and '-' into '_'.
  awk 'NR==FNR { hand[$1]=$2; next }
       { split($1, a, ":"); split(a[2], b, "/"); key=b[1] "/" b[2]; gsub(/[.-]/, "_", key);
         if (key in hand) { print a[1] ":" a[2] " = " hand[key]; found[key]=1 } }
       END { for (k in hand) if (!(k in found)) { print "no resource for hand-written R." k > "/dev/stderr"; bad=1 }
             exit bad }' "$OUT/hand-r.txt" "$OUT/emitted-ids.txt" > "$OUT/stable-ids.txt"
  stable=(--stable-ids "$OUT/stable-ids.txt")
fi
extra=$(IFS=:; echo "${pkgs[*]}")
link -A "$OUT/assets" --min-sdk-version 23 --target-sdk-version 34 "${stable[@]}" \
  --non-final-ids --java "$OUT/java" --extra-packages "$extra" \
  --output-text-symbols "$OUT/R.txt" -o "$OUT/resources.apk"
if [ -f "$HAND_R" ]; then
  awk '$1=="int" { print $2 "/" $3, $4 }' "$OUT/R.txt" | sort > "$OUT/linked-r.txt"
  missing=$(comm -23 "$OUT/hand-r.txt" "$OUT/linked-r.txt")
  if [ -n "$missing" ]; then
    echo "hand-written R.java disagrees with the linked resources:" >&2; echo "$missing" >&2; exit 1
  fi
fi

# Keep every generated R except the app package's.
( cd "$OUT/java" && find . -name R.java ! -path "./${APP_PKG//.//}/R.java" -exec cp --parents {} "$GEN/" \; )

# 5. Robolectric build-system API properties (binary resources).
mkdir -p "$T/test-classes/com/android/tools"
cp "$APP/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$OUT/AndroidManifest.xml
android_resource_apk=$OUT/resources.apk
android_custom_package=$APP_PKG
PROPS
echo "android-resources: linked $(echo "${pkgs[@]}" | wc -w) R packages into $OUT/resources.apk"
