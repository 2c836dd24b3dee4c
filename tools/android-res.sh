#!/usr/bin/env bash
# Android build glue for plain Maven (no Android SDK, no Gradle).
# Run by exec-maven-plugin in the generate-sources phase:
#   bash tools/android-res.sh <basedir> <build-dir> <framework-res.apk>
# Needs: aapt + android-framework-res (Debian packages), unzip.
# Inputs : <build-dir>/aar-main.txt  ':'-separated paths of the main AARs  } written by
#          <build-dir>/aar-test.txt  ':'-separated paths of all test AARs  } dependency:build-classpath
# Outputs: <build-dir>/aar/<group>-<artifact>-<version>/  unpacked AARs
#          <build-dir>/classes/          classes.jar (+ libs/*.jar) of every main AAR
#          <build-dir>/test-classes/     classes.jar of test-only AARs (androidx.test:monitor, ...)
#          <build-dir>/generated-sources/r/  R.java for the app package and every library package with resources
#          <build-dir>/app.ap_           resource package: resources.arsc, binary manifest, res/, assets/
#          <build-dir>/test-classes/com/android/tools/test_config.properties  (read by Robolectric)
set -euo pipefail

BASE=$1
T=$2
FRAMEWORK=$3
MANIFEST=$BASE/src/main/AndroidManifest.xml
RES=$BASE/src/main/res
ASSETS=$BASE/src/main/assets
GEN=$T/generated-sources/r
APK=$T/app.ap_

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK not found: apt-get install android-framework-res" >&2; exit 1; }

mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$GEN"

# unpack <aar>: echo the directory it is unpacked in (done once per AAR version)
unpack() {
  local aar=$1 v a g dir
  v=${aar%/*}; a=${v%/*}; g=${a%/*}            # <repo>/<group path>/<artifact>/<version>/<file>.aar
  dir=$T/aar/${g##*/}-${a##*/}-${v##*/}
  if [ ! -f "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qq -o "$aar" -d "$dir"
    touch "$dir/.unpacked"
  fi
  echo "$dir"
}

# classes <dir> <dest>: the AAR's classes.jar and libs/*.jar, extracted into <dest>.
# -u only writes what is missing or newer, so a warm build does not touch target/classes.
classes() {
  local dir=$1 dest=$2 j
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    # exit 11 = nothing left after -x (support-v4's classes.jar holds only META-INF);
    # unzip warns on stderr when a jar has no META-INF at all: drop that line
    unzip -qq -u -o "$j" -d "$dest" -x 'META-INF/*' 2> >(grep -v 'excluded filename not matched' >&2) \
      || [ $? -eq 11 ]
  done
}

MAIN_LIST=$(cat "$T/aar-main.txt")
S_ARGS=()
LIB_ASSETS=()
PKGS=()
IFS=: read -r -a MAIN_AARS <<< "$MAIN_LIST" || true
for aar in "${MAIN_AARS[@]}"; do
  [ -n "$aar" ] || continue
  dir=$(unpack "$aar")
  classes "$dir" "$T/classes"
  # every library with resources: an overlay -S and an R class in its own package
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    S_ARGS+=(-S "$dir/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$dir/assets" ] && [ -n "$(find "$dir/assets" -type f -print -quit)" ]; then
    LIB_ASSETS+=(-A "$dir/assets")
  fi
done

# aar-test.txt lists every AAR of the test class path; keep those not in aar-main.txt
IFS=: read -r -a TEST_AARS < "$T/aar-test.txt" || true
for aar in "${TEST_AARS[@]}"; do
  [ -n "$aar" ] || continue
  case ":$MAIN_LIST:" in *":$aar:"*) continue ;; esac
  dir=$(unpack "$aar")
  classes "$dir" "$T/test-classes"
done

EXTRA_ARGS=()
[ ${#PKGS[@]} -gt 0 ] && EXTRA_ARGS=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
ASSET_ARGS=()
[ -d "$ASSETS" ] && ASSET_ARGS=(-A "$ASSETS")
ASSET_ARGS+=("${LIB_ASSETS[@]}")

# R.java goes to a scratch dir first; only changed files are copied, so javac
# does not recompile everything on each build.
rm -rf "$T/r-tmp"; mkdir -p "$T/r-tmp"
AAPT=(aapt package -f -m --auto-add-overlay
  -M "$MANIFEST"
  -S "$RES" "${S_ARGS[@]}"
  "${ASSET_ARGS[@]}"
  -I "$FRAMEWORK"
  "${EXTRA_ARGS[@]}"
  -J "$T/r-tmp"
  -F "$APK")
printf '%q ' "${AAPT[@]}" > "$T/aapt-command.txt"; echo >> "$T/aapt-command.txt"
if ! "${AAPT[@]}" > "$T/aapt.log" 2>&1; then
  cat "$T/aapt.log" >&2
  echo "aapt failed; command in $T/aapt-command.txt" >&2
  exit 1
fi
(cd "$T/r-tmp" && find . -name '*.java') | while read -r f; do
  if ! cmp -s "$T/r-tmp/$f" "$GEN/$f"; then
    mkdir -p "$(dirname "$GEN/$f")"; cp "$T/r-tmp/$f" "$GEN/$f"
  fi
done
(cd "$GEN" && find . -name '*.java') | while read -r f; do
  [ -f "$T/r-tmp/$f" ] || rm -f "$GEN/$f"       # package dropped since the last build
done

PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$PKG
EOF
