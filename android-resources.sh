#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom's antrun execution:
#   unpack: unzip the AARs that maven-dependency-plugin copied to target/aars, put their classes
#           on the class path (target/classes) and list their manifests for the manifest merger;
#   aapt <framework-res.apk>: make R for the app and each library package, and the resource
#           package that Robolectric reads (named in com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
case "$1" in
unpack)
  rm -rf "$T/aar"
  mkdir -p "$T/aar" "$T/classes"
  manifests=()
  for aar in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && jar xf "$aar")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
    done
    manifests+=("$d/AndroidManifest.xml")
    # aapt 1 reads no <id name="x"/>; <item type="id"/> says the same.
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
  done
  rm -rf "$T/classes/META-INF/MANIFEST.MF"
  (IFS=:; echo "${manifests[*]}") > "$T/aar-manifests.txt"
  ;;
aapt)
  res=(-S src/main/res)
  pkgs=()
  for d in "$T"/aar/*/; do
    [ -d "$d/res" ] && [ -s "$d/R.txt" ] || continue
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ "$pkg" = com.google.android.material ]; then
      # Material's resources need aapt2; BottomSheetBehavior, the one class used, reads only these
      # (the style only by its id, as the default style of the constructor the app does not call).
      mkdir -p "$T/material-res/values"
      { echo '<resources>'
        grep -hE '<(dimen|string) [^>]*name="(design_bottom_sheet_peek_height_min|mtrl_min_touch_target_size|bottomsheet_action_expand_halfway)"' "$d"/res/values/values.xml
        echo '<style name="Widget.Design.BottomSheet.Modal" parent=""/>'
        echo '</resources>'; } > "$T/material-res/values/values.xml"
      res+=(-S "$T/material-res")
    else
      res+=(-S "$d/res")
    fi
    # androidx.cardview's R is committed with its own numbers.
    [ "$pkg" = androidx.cardview ] || pkgs+=("$pkg")
  done
  assets=()
  [ -d src/main/assets ] && assets=(-A src/main/assets)
  rm -rf "$T/generated-sources/r"
  mkdir -p "$T/generated-sources/r" "$T/test-classes/com/android/tools"
  aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" "${res[@]}" "${assets[@]}" \
    -I "$2" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
  cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$T/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.privonix.touch.android
PROPS
  ;;
esac
