#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here: unpacks the AARs that
# maven-dependency-plugin copied to target/aar/{main,test}, runs Debian's aapt over the app's and
# the libraries' resources (R.java and target/resources.ap_), gives each library package an R
# that points at the app's R, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
X=$T/aar/x
FW=/usr/share/android-framework-res/framework-res.apk

# Unpack each AAR once; its classes go where the compilers and Robolectric find them.
unpack() { # $1 = folder of AARs, $2 = classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$X/$(basename "$aar" .aar)
    [ -f "$d/.done" ] && continue
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qqo "$jar" -d "$2"
    done
    # aapt v10 rejects some newer library XML: bare <id> items and formats on android: attrs.
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's/<id name=/<item type="id" name=/g; s{<attr ([^>]*name="android:[^>]*)>}{my $a = $1; $a =~ s/\s*format="[^"]*"//; "<attr $a>"}ge' {} +
      # Layouts that name an id with @id before the layout that creates it: declare them all.
      ids=$(grep -rhoE '@\+id/[A-Za-z0-9_]+' "$d/res" | cut -d/ -f2 | sort -u || true)
      if [ -n "$ids" ]; then
        mkdir -p "$d/res/values"
        { echo '<resources>'; for i in $ids; do echo "<item type=\"id\" name=\"$i\"/>"; done; echo '</resources>'; } > "$d/res/values/aapt_ids.xml"
      fi
    fi
    touch "$d/.done"
  done
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

# App resources first, then each library's.
R=$T/generated-sources/r
rm -rf "$R"; mkdir -p "$R"
args=()
pkgs=()
for aar in "$T"/aar/main/*.aar; do
  d=$X/$(basename "$aar" .aar)
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -I "$FW" \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" -J "$R" -F "$T/resources.ap_"

APP=$R/cz/telvotor/meteocentrum/R.java
sed -i 's/public static final class/public static class/' "$APP"
classes=$(grep -o 'public static class [a-z_]*' "$APP" | awk '{print $4}')
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = cz.telvotor.meteocentrum ] && continue
  dir=$R/${p//.//}; mkdir -p "$dir"
  {
    echo "package $p;"
    echo "public final class R {"
    for c in $classes; do echo "  public static class $c extends cz.telvotor.meteocentrum.R.$c {}"; done
    echo "}"
  } > "$dir/R.java"
done

cfg=$T/test-classes/com/android/tools
mkdir -p "$cfg" "$T/tmp"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=cz.telvotor.meteocentrum
EOF
