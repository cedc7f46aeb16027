#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied into target/aars and target/test-aars, puts their
# classes on the class paths, and has Debian's aapt make R.java for the app and every library.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/unpacked" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/unpacked/$(basename "$aar" .aar)"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'; fi
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# Test-scope AARs (androidx.test from Robolectric) only bring classes.
for aar in "$target"/test-aars/*.aar; do
  [ -f "$target/aars/$(basename "$aar")" ] && continue
  dir="$target/unpacked/test-$(basename "$aar" .aar)"
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*'; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"
