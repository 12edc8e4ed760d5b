#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project dir,
# after maven-dependency-plugin copied the AARs to target/aar/<scope>/*.aar.
#  0. installs what a clean machine lacks: Debian's aapt, framework-res and the
#     font package (the asset font is a copy of DejaVu Sans), the npm package;
#  1. puts each AAR's classes.jar (and libs/*.jar) into target/classes (compile
#     scope) or target/test-classes (test scope): Maven puts no AAR on a class path;
#  2. links app + library resources and the assets with Debian's aapt into
#     target/resources.ap_ and writes R.java for the app and every library
#     package into target/generated-sources/r.
set -eu
FW=/usr/share/android-framework-res/framework-res.apk
FONT=/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf
T=target
if ! command -v aapt >/dev/null || [ ! -f $FW ] || [ ! -f $FONT ]; then
  [ "$(id -u)" = 0 ] || { echo "run: apt-get install aapt android-framework-res fonts-dejavu-core" >&2; exit 1; }
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res fonts-dejavu-core >/dev/null
fi
[ -f src/main/assets/hanyixizhongyuanjian.ttf ] || cp $FONT src/main/assets/hanyixizhongyuanjian.ttf
[ -d node_modules/react-native-image-picker ] || npm ci --ignore-scripts --no-audit --no-fund >/dev/null
rm -rf $T/aar/x $T/generated-sources/r
mkdir -p $T/classes $T/test-classes $T/generated-sources/r

set --            # collects "-S <library res dir>" arguments
pkgs=""
for aar in $T/aar/*/*.aar; do
  [ -f "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")       # compile | test (| runtime ...)
  d=$T/aar/x/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  out=$T/classes; [ "$scope" = test ] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $out; fi
  done
  [ "$scope" = test ] && continue
  if [ -d "$d/res" ]; then set -- "$@" -S "$d/res"; fi
  # a non-empty R.txt means the library's code uses its own R class
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    pkgs="${pkgs:+$pkgs:}$p"
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "$@" -A src/main/assets \
  -I $FW ${pkgs:+--extra-packages "$pkgs"} \
  -J $T/generated-sources/r -F $T/resources.ap_
