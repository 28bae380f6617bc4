#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar/{main,test}, puts their
# classes.jar on the class path (target/classes, or target/test-classes for test-only AARs) and
# packages the app's resources with theirs through aapt v1: target/resources.ap_ for Robolectric,
# and one R class per AAR manifest package in target/generated-sources/aapt.
# Usage: package-resources.sh FRAMEWORK_RES_APK (run from the project's root by Maven).
set -euo pipefail
framework=$1
target=target
rm -rf "$target/aar/unpacked" "$target/generated-sources/aapt"
mkdir -p "$target/aar/unpacked" "$target/generated-sources/aapt" "$target/classes" "$target/test-classes"

res_dirs=()
packages=()
for scope in main test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # The test copy holds every AAR; those the app uses are unpacked once, as main.
    [ "$scope" = test ] && [ -e "$target/aar/main/$(basename "$aar")" ] && continue
    dir=$target/aar/unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know the <id name="x"/> shorthand.
      find "$dir/res" -path '*/values*' -name '*.xml' -exec \
        sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
      # appcompat's resources go first: they override those of the AARs below it.
      case "$dir" in
        */appcompat-1*) res_dirs=(-S "$dir/res" "${res_dirs[@]}") ;;
        *) res_dirs+=(-S "$dir/res") ;;
      esac
    fi
  done
done

extra=$(printf '%s\n' "${packages[@]}" | grep -vx 'androidx.appcompat' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$framework" \
  -S src/main/res "${res_dirs[@]}" \
  -J "$target/generated-sources/aapt" \
  --custom-package androidx.appcompat \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
