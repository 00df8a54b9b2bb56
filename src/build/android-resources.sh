#!/bin/sh
# Unpacks the AAR dependencies (classes and their service lists into target/classes, res/ beside them) and runs Debian's aapt over
# the app's and the AARs' resources: R for com.mobile.bizo.fiszki, com.mobile.bizo.applibrary and each
# AAR's package, and the resource package (.ap_) that Robolectric reads.
set -e
target="$1"; framework="$2"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar-res"
resdirs="-S src/main/res"
packages="com.mobile.bizo.applibrary"
for aar in "$target"/aar/*.aar; do
  [ -e "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir="$target/aar-res/$name"
  rm -rf "$dir"; mkdir -p "$dir"
  (cd "$dir" && unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && unzip -q -o "$dir/classes.jar" -x 'META-INF/*' \
    && { unzip -q -o "$dir/classes.jar" 'META-INF/services/*' 2>/dev/null || true; })
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt is older than the AARs: ids declared as <id/> and the lStar attribute are not known to it.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' -e '/android:lStar/d' {} +
    resdirs="$resdirs -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages="$packages:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $resdirs -A src/main/assets \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$packages"
