#!/usr/bin/env bash
# Android build step, run by Maven in generate-sources (pom.xml): unpacks the AARs that
# maven-dependency-plugin copied (classes onto the class path, test AARs onto the test class path),
# then has Debian's aapt make R for the app and for every AAR with resources, and the resource apk
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
base=$1 target=$2
framework=/usr/share/android-framework-res/framework-res.apk
cd "$target"
rm -rf aar generated-sources/r
mkdir -p aar classes test-classes generated-sources/r
res=() packages=()
for f in aars/*.aar test-aars/*.aar; do
  name=$(basename "$f" .aar)
  case $f in test-aars/*) [ -e "aars/$name.aar" ] && continue ;; esac
  d=aar/$name
  unzip -qo "$f" -d "$d"
  case $f in
    test-aars/*) unzip -qo "$d/classes.jar" -d test-classes -x 'META-INF/*' ;;
    *) unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
       [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
       [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")") ;;
  esac
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I "$framework" -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
