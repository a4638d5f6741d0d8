#!/usr/bin/env bash
# Android resource step for a plain-Maven build (run by exec-maven-plugin in generate-sources,
# from the project directory). Input: the AARs copied by maven-dependency-plugin to $T/aar.
#  1. unpack each AAR; its classes.jar (and libs/*.jar) go into $T/classes (compile + test classpath)
#  2. rewrite the few aapt2-only constructs in AAR res/values so Debian's aapt (v1) accepts them
#  3. aapt package: app res + all AAR res -> the app's R.java and $T/resources.ap_; every library package
#     that has an R.txt gets a small R whose nested classes extend the app's (same ids, no 30x copies)
#  4. write Robolectric's test_config.properties (binary resources mode) into $T/test-classes
set -euo pipefail
# Debian's aapt v1, framework-res.apk (API 29) and unzip: installed here when the machine lacks them (root on CI)
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
T=${1:-target}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}  # API 29
MANIFEST=src/main/AndroidManifest.xml
X=$T/aar-unpacked
GEN=$T/generated-sources/r
rm -rf "$X" "$GEN" "$T/aapt-ids"
mkdir -p "$X" "$GEN" "$T/classes" "$T/test-classes/com/android/tools" "$T/aapt-ids/values"

res=() pkgs=()
for aar in "$T"/aar/*.aar; do
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt2 accepts <id name=".."/> and format="" on android: attrs in declare-styleable; aapt v1 does not.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    res+=(-S "$d/res")
  fi
  # libraries with an R.txt reference <their package>.R at run time
  [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done

# aapt v1 rejects @id/x used before its @+id/x in the same file; declare every such id up front.
{ echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_.]+' src/main/res "$X"/*/res 2>/dev/null \
    | sed -E 's#@id/(.*)#  <item type="id" name="\1"/>#' | sort -u
  echo '</resources>'; } > "$T/aapt-ids/values/ids.xml"

package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S src/main/res "${res[@]}" -S "$T/aapt-ids" "${assets[@]}" \
  -J "$GEN" -F "$T/resources.ap_"

# Library R classes: subclasses of the app's R.<type> (static field lookup goes through superclasses).
R_JAVA=$GEN/${package//.//}/R.java
sed -i 's/^    public static final class /    public static class /' "$R_JAVA"
types=$(sed -n 's/^    public static class \([a-z_]*\) {.*/\1/p' "$R_JAVA")
for pkg in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$pkg" = "$package" ] && continue
  f=$GEN/${pkg//.//}/R.java
  mkdir -p "$(dirname "$f")"
  { echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "    public static final class $t extends $package.R.$t {}"; done
    echo "}"; } > "$f"
done

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/$MANIFEST
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=$package
PROPS
