#!/usr/bin/env bash
# Puts each AAR's classes.jar into target/classes and links the app's resources with those of the AARs
# (Debian's aapt): R classes into target/generated-sources/r, the resource table into target/resources.ap_.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
cd "$target"
mkdir -p classes generated-sources/r aar-res
res_args=() packages=()
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=aar-res/$name
  rm -rf "$dir" && mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # This aapt knows neither <id name=".."/> in values nor the newer android:lStar attribute.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  $( [ -d "$base/src/main/assets" ] && echo "-A $base/src/main/assets" ) \
  --extra-packages "$extra" -J generated-sources/r \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
