#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied to target/aar (classes into target/classes, test-only
# ones into target/test-classes) and compiles the app's resources with theirs through Debian's aapt.
# R classes are written for the library packages; com.obveria.android and androidx.loader keep
# their hand-written R.java. Robolectric reads target/resources.ap_.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/res" "$T/generated-sources/aapt"
mkdir -p "$T/classes" "$T/test-classes" "$T/aar/res" "$T/generated-sources/aapt"

unpack_classes() { # aar, destination
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
  done
  rm -rf "$tmp" "$2/module-info.class"
}

res_args=() packages=()
for aar in "$T"/aar/main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack_classes "$aar" "$T/classes"
  dir="$T/aar/res/$name"
  unzip -q -o "$aar" 'res/*' 'AndroidManifest.xml' -d "$dir" 2>/dev/null || true
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects <id name="x"/> and knows no android:lStar (framework-res here is API 29).
    find "$dir/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<item name="android:lStar"[^<]*</item>##g' -e 's#<attr name="android:lStar"\s*/>##g' -e 's#\s*android:lStar="[^"]*"##g' {} +
    res_args+=(-S "$dir/res")
    [ -n "$package" ] && [ "$package" != androidx.loader ] && packages+=("$package")
  fi
done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack_classes "$aar" "$T/test-classes"
done

# The copy given to aapt leaves out the attributes that API 29's framework-res does not know.
sed -E 's#\s*android:(dataExtractionRules|foregroundServiceType)="[^"]*"##g' \
  src/main/AndroidManifest.xml > "$T/aar/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/aar/AndroidManifest.xml" \
  -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J "$T/generated-sources/aapt" -F "$T/resources.ap_"
rm -f "$T/generated-sources/aapt/com/obveria/android/R.java" \
  "$T/generated-sources/aapt/androidx/loader/R.java"
