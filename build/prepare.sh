#!/usr/bin/env bash
# Unpacks the AARs Maven copied, puts their classes on the class paths (test-only AARs on the test
# one) and makes R for the app and every AAR package with Debian's aapt, which reads no aapt2-only
# syntax.
set -euo pipefail
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r
res=() pkgs=()
for a in $t/aar/all/*.aar; do
  name=$(basename "$a" .aar) d=$t/aar/x/$name/
  [ -d "$d" ] || { mkdir -p "$d"; unzip -qo "$a" -d "$d"; }
  if [ -f "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  for j in "$d"classes.jar "$d"libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $out; done
  [ "$out" = $t/classes ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)")
  if [ -d "$d"res ]; then
    grep -rlE '<id name=|android:lStar' "$d"res | xargs -r sed -i -E 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g; /android:lStar/d' || true
    res+=(-S "$d"res)
  fi
done
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -F $t/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
