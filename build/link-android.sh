#!/bin/bash
# Build step of pom.xml (generate-sources): mirrors src/main/java less the excluded files, puts the
# unpacked AARs' classes on the class path (target/classes), links src/main/res with the AARs'
# resources by Debian's aapt into the apk that Robolectric loads, generates the libraries' R
# classes, and writes Robolectric's test config.
# The ids of src/main/java/cn/galritra/R.java are kept by a public.xml made from it.
set -euo pipefail
base=$1; target=$2; aapt=$3; fw=$4; excluded=${5:-}
aars=$target/aars; out=$target/android; gen=$target/generated-sources/android
mkdir -p "$gen" "$out"

# src/main/java mirrored by symlinks, less the excluded files.
rm -rf "$target/src-java"; mkdir -p "$target/src-java"
cp -rs "$base/src/main/java/." "$target/src-java/"
for f in $excluded; do rm -f "$target/src-java/$f"; done

# The Compose compiler plugin is served for the embeddable compiler only; kotlin-maven-plugin runs
# the plain one, so com.intellij is put back where that compiler has it.
plugin=$target/compiler-plugins/kotlin-compose-compiler-plugin-embeddable.jar
if [ -f "$plugin" ]; then python3 "$base/build/unshade.py" "$plugin"; fi

# The AARs unpacked into target/aars and their classes.jar and libs/*.jar into target/classes, again
# whenever the set of AARs or this step changes.
sig=$(cat "$target"/aar-files/*.aar "$0" | md5sum)
if [ "$sig" != "$(cat "$out/libs.sig" 2>/dev/null)" ]; then
  rm -rf "$aars" "$target/classes"; mkdir -p "$aars" "$target/classes"
  for f in "$target"/aar-files/*.aar; do
    d="$aars/$(basename "$f" .aar)"
    unzip -qo "$f" -d "$d"
    # aapt2 wrote these values; aapt1 reads <id> only as <item type="id"> and no format on android: attrs.
    [ -d "$d/res" ] && find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"\s*/>##g' {} +
    # aapt1 resolves no forward @id reference inside a layout; @+id declares it where it is used.
    [ -d "$d/res" ] && find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  done
  for j in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$target/classes"
  done
  rm -f "$target/classes/META-INF/MANIFEST.MF"
  echo "$sig" > "$out/libs.sig"
fi
grep -rlZ --include='*.class' 'android/support/' "$target/classes" | xargs -0 -r python3 "$base/build/jetify.py"

# The app's resources with a public.xml for the ids of the committed R.java.
rm -rf "$out/res" "$gen"; mkdir -p "$gen"
cp -r "$base/src/main/res" "$out/res"
res=(-S "$out/res"); pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
link() {
  "$aapt" package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
    -I "$fw" "${res[@]}" "${assets[@]}" -J "$gen" --extra-packages "$(IFS=:; echo "${pkgs[*]}"):cn.galritra.auboweb:cn.galritra.common" \
    --output-text-symbols "$out" -F "$out/resources.ap_" "$@"
}
link
mkdir -p "$out/res/values"
awk -v syms="$out/R.txt" '
  BEGIN { while ((getline l < syms) > 0) { split(l, f, " "); have[f[2] "/" f[3]] = 1 } }
  /static final class/ { t = $5 }
  /public static int/ { n = $4; v = $6; sub(/;/, "", v); if (have[t "/" n]) { if (t == "style") gsub(/_/, ".", n); printf "  <public type=\"%s\" name=\"%s\" id=\"%s\"/>\n", t, n, v
      if (t == "id") printf "  <item type=\"id\" name=\"%s\"/>\n", n } }
' "$base/src/main/java/cn/galritra/R.java" > "$out/public.tmp"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'; cat "$out/public.tmp"; echo '</resources>'; } > "$out/res/values/public.xml"
rm -rf "$gen"; mkdir -p "$gen"
link
# The committed R.java stays the app's R class.
rm -f "$gen/cn/galritra/R.java"
# android:lStar (API 31) is not in API 29's framework-res: put its id back into the styleables.
find "$gen" -name R.java -exec python3 "$base/build/add-lstar.py" {} +

mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_resource_apk=$out/resources.ap_
android_custom_package=cn.galritra
PROPS
