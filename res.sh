#!/usr/bin/env bash
# Build step (run by pom.xml): unpacks the AARs that maven-dependency-plugin copied into target/aars;
# their classes go into target/classes, where the compiler and the tests find them, and aapt makes
# their R classes and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
A=$T/aars
rm -rf "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() packages=()
for f in "$A"/*.aar; do
  d=${f%.aar}
  rm -rf "$d" && unzip -q "$f" -d "$d"
  # androidx.test:monitor serves only Robolectric, so it goes with the tests.
  out=$T/classes; [ "$(basename "$d")" = monitor-1.8.0 ] && out=$T/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    # aapt 1 knows neither <id name=".."/> nor android:lStar, which the framework it links to lacks.
    find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
packages_joined=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$packages_joined" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_"
# The app's own R.java stands in src/main/java.
rm "$T/generated-sources/r/br/com/brareria/tv/R.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=br.com.brareria.tv
PROPS
