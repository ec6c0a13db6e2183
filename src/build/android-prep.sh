#!/usr/bin/env bash
# Android build step for a plain Maven build (no Gradle, no Android SDK).
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied
# the AAR dependencies to $BUILD/aar/main (compile/provided scope) and $BUILD/aar/test (runtime/test scope).
#  1. explodes each AAR into $BUILD/aar/exploded/<groupId.artifactId-version>/
#  2. unzips its classes.jar and libs/*.jar into $BUILD/classes (main) or $BUILD/test-classes (test),
#     which puts them on javac's and surefire's class path
#  3. runs Debian's aapt once: R.java for the app package and for every AAR package (--extra-packages)
#     into $BUILD/generated-sources/aapt, and the compiled resources + assets into $BUILD/resources.ap_
#     (read by Robolectric through com/android/tools/test_config.properties).
set -euo pipefail
BASE=${1:?usage: android-prep.sh BASEDIR BUILDDIR}
BUILD=${2:?usage: android-prep.sh BASEDIR BUILDDIR}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
command -v unzip >/dev/null || { echo "unzip not found: apt-get install unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

EXPLODED=$BUILD/aar/exploded
rm -rf "$EXPLODED"
mkdir -p "$EXPLODED" "$BUILD/classes" "$BUILD/test-classes"

res_args=()
pkgs=()
for scope in main test; do
  dest=$BUILD/classes
  [ "$scope" = test ] && dest=$BUILD/test-classes
  for aar in "$BUILD/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$EXPLODED/$(basename "$aar" .aar)
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
    done
    rm -f "$dest/META-INF/MANIFEST.MF"   # the AARs' jar manifests are of no use here
    if [ "$scope" = main ]; then
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
      fi
      pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      # me.dm7.barcodescanner.{core,zbar}.R are first-commit files: no generated R for them
      case "$pkg" in me.dm7.*) pkg= ;; esac
      [ -n "$pkg" ] && pkgs+=("$pkg")
    fi
  done
done

# the maker's own libraries whose files use their own R
pkgs+=(com.norritec.mymaterial com.norritec.myexplorer)

GEN=$BUILD/generated-sources/aapt
rm -rf "$GEN"
mkdir -p "$GEN"
args=(package -f -m --auto-add-overlay
      -M "$BASE/src/main/AndroidManifest.xml"
      -I "$FRAMEWORK_RES"
      -J "$GEN"
      -F "$BUILD/resources.ap_")
[ -d "$BASE/src/main/res" ] && args+=(-S "$BASE/src/main/res")   # the app's res first: it wins
args+=("${res_args[@]}")
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
args+=(--extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)")
echo "aapt ${args[*]}"
aapt "${args[@]}"
