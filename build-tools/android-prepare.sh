#!/usr/bin/env bash
# Prepares what the Android Gradle plugin would: from the AARs that Maven copied to <target>/aars,
# their classes in <target>/classes (the app's class path), the app's resource package linked by aapt
# with every library's res, R.java for the app and each library package, BuildConfig.java,
# and the test_config.properties that Robolectric reads.
# Usage: android-prepare.sh <project root> <target> <ORDER_TYPE_RESTAURANT> <ORDER_TYPE_TAKE_AWAY> <MIN_ORDER_AMOUNT>
set -euo pipefail
base="$1"
target="$2"
aars="$target/aars"
exploded="$target/aar"
gen="$target/generated-sources/android"
rm -rf "$exploded" "$gen" && mkdir -p "$exploded" "$gen" "$target/test-config/com/android/tools"

res_args=()
packages=()
jars=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$exploded/$name"
  mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && jars+=("$dir/classes.jar")
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && jars+=("$lib"); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# Every AAR's classes, as this module's own.
merged="$target/classes"
rm -rf "$merged" && mkdir -p "$merged"
for j in "${jars[@]}"; do (cd "$merged" && jar xf "$j"); done
rm -rf "$merged/META-INF"

# Debian's aapt (v1) has no navigation resource type: the graphs are linked as xml resources,
# and R gets a navigation class with their ids below.
navres="$target/res-navigation"
rm -rf "$navres" && mkdir -p "$navres/xml"
cp "$base"/src/main/res/navigation/*.xml "$navres/xml/"
appres="$target/res-app"
rm -rf "$appres" && cp -r "$base/src/main/res" "$appres" && rm -rf "$appres/navigation"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$appres" -S "$navres" "${res_args[@]}" \
  --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -F "$target/sushicolor.ap_" -J "$gen"

r="$gen/eu/selnodex/sushicolor/R.java"
{
  sed '$d' "$r"
  echo "    public static final class navigation {"
  for f in "$base"/src/main/res/navigation/*.xml; do
    n=$(basename "$f" .xml)
    sed -n "/public static final class xml {/,/}/s/.*public static final int $n=\(0x[0-9a-f]*\);.*/        public static final int $n=\1;/p" "$r"
  done
  echo "    }"
  echo "}"
} > "$r.tmp" && mv "$r.tmp" "$r"

cat > "$gen/eu/selnodex/sushicolor/BuildConfig.java" <<JAVA
package eu.selnodex.sushicolor;

public final class BuildConfig {
  public static final String APPLICATION_ID = "eu.selnodex.sushicolor";
  public static final Integer ORDER_TYPE_RESTAURANT = $3;
  public static final Integer ORDER_TYPE_TAKE_AWAY = $4;
  public static final Integer MIN_ORDER_AMOUNT = $5;
}
JAVA

cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/sushicolor.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=eu.selnodex.sushicolor
PROPS
