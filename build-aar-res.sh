#!/usr/bin/env bash
# build-aar-res.sh <basedir> <build-dir>: unpack the support library AARs, put their classes on the
# classpath, and run aapt over the app's and the AARs' resources -> R.java (app + library packages)
# and resources.ap_ (assets stored uncompressed, so that openFd works on them).
set -euo pipefail
BASEDIR=$1; TARGET=$2
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
GEN=$TARGET/generated-sources/aapt; STAGE=$TARGET/aar-classes; CLASSES=$TARGET/classes
JAR=jar
if [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/jar" ]; then JAR=$JAVA_HOME/bin/jar; fi
command -v aapt >/dev/null || { echo "apt-get install aapt android-framework-res" >&2; exit 1; }

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
res_args=(); pkgs=()
for aar in "$TARGET"/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  dir=$TARGET/aar/$(basename "$aar" .aar)
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && "$JAR" xf "$aar"); rm -rf "$STAGE"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ "$p" != "$app_pkg" ] && [[ " ${pkgs[*]} " != *" $p "* ]]; then pkgs+=("$p"); fi
  fi
done
if [ ! -d "$STAGE" ]; then
  mkdir -p "$STAGE"
  for jar in "$TARGET"/aar/*/classes.jar "$TARGET"/aar/*/libs/*.jar; do
    if [ -f "$jar" ]; then (cd "$STAGE" && "$JAR" xf "$jar"); fi
  done
  rm -rf "$STAGE/META-INF"
fi
mkdir -p "$CLASSES" && cp -R "$STAGE/." "$CLASSES/"
TEST_STAGE=$TARGET/test-aar-classes
if [ ! -d "$TEST_STAGE" ]; then
  mkdir -p "$TEST_STAGE"
  for aar in "$TARGET"/test-aar-files/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$TARGET/test-aar/$(basename "$aar" .aar)
    rm -rf "$tmp" && mkdir -p "$tmp" && (cd "$tmp" && "$JAR" xf "$aar")
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$TEST_STAGE" && "$JAR" xf "$jar"); fi
    done
  done
  rm -rf "$TEST_STAGE/META-INF"
fi
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
assets=()
if [ -d "$BASEDIR/src/main/assets" ]; then assets=(-A "$BASEDIR/src/main/assets" -0 ""); fi
rm -rf "$GEN" && mkdir -p "$GEN"
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -I "$FRAMEWORK_RES" \
  -S "$BASEDIR/src/main/res" "${res_args[@]}" "${assets[@]}" "${extra[@]}" -J "$GEN" -F "$TARGET/resources.ap_"
