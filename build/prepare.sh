#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources), after the AARs are copied to target/aar:
#  1. copies the sources that compile (src/main/java less the paths listed in build/excluded.txt, and stubs/java)
#     to target/java;
#  2. puts each AAR's classes (classes.jar and libs/*.jar) into target/classes, the test AARs' into target/test-classes;
#  3. runs Debian's aapt on src/main/res and every AAR's res: R.java (final ids) for the app and each library package,
#     and the resources apk that Robolectric loads (target/test-config/com/android/tools/test_config.properties).
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
test_aars=" monitor app-testing "
# pre-AndroidX support libraries (for the Facebook SDK 4.x classes): classes only, their res are the ones androidx.core holds
classes_only_aars=" support-compat support-core-utils support-fragment "

rm -rf "$target/java" && mkdir -p "$target/java"
(cd "$base/src/main/java" && find . -type f \( -name '*.java' -o -name '*.kt' \) | sed 's|^\./||' \
  | grep -vxFf <(sed 's/\s*#.*//; /^$/d; s|^src/main/java/||' "$base/build/excluded.txt") \
  | tar -cf - -T -) | tar -C "$target/java" -xf -
# stand-ins for outside code that can't be had (see README)
[ -d "$base/stubs/java" ] && cp -r "$base/stubs/java/." "$target/java/"

mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res"
res_args=() packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar) dir="$target/aar/$(basename "$aar" .aar)"
  [ -d "$dir" ] || unzip -qo "$aar" -d "$dir"
  out="$target/classes"; [[ "$test_aars" == *" $name "* ]] && out="$target/test-classes"
  if [ ! -e "$dir/.unpacked" ]; then
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    touch "$dir/.unpacked"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [[ "$classes_only_aars" != *" $name "* ]]; then
    rm -rf "$target/aar-res/$name" && cp -r "$dir/res" "$target/aar-res/$name"
    # Debian's aapt is older than these libraries: android:lStar is newer than its framework-res (API 29),
    # and it takes no <macro>, no <id> tag, no format on an android: attribute, no @id/ before its @+id/,
    # no dimen given in %, nor what API 30 and newer add (the -v30+ folders)
    find "$target/aar-res/$name" -maxdepth 1 -type d -regex '.*-v3[0-9]' -exec rm -rf {} +
    python3 - "$target/aar-res/$name" <<'PY'
import pathlib, re, sys
files = list(pathlib.Path(sys.argv[1]).rglob('*.xml'))
macros = {}
for f in files:
    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text()))
for f in files:
    t = f.read_text()
    t = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], t)
    t = re.sub(r'.*(android:lStar|<macro ).*\n', '', t)
    t = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', t)
    t = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', t)
    t = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', t)
    if f.parent.name.startswith('layout'):
        t = t.replace('"@id/', '"@+id/')
    f.write_text(t)
PY
    res_args+=(-S "$target/aar-res/$name")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"

# the libraries' code reads R.styleable.X_android_lStar: give it the index of their own lStar attr
find "$target/generated-sources/r" -name R.java -print0 | xargs -0 sed -i \
  's/^\(\s*public static \(final \)\?int \)\([A-Za-z_]*\)_lStar\s*=\s*\([0-9]*\);/&\n\1\3_android_lStar=\4;/'

mkdir -p "$target/test-config/com/android/tools"
cat > "$target/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.dorritec.polnav.mobile
PROPS
