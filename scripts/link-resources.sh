#!/bin/bash
# Unpacks the AARs that Maven copied, puts their classes on the class path, links the app's and
# the AARs' resources with Debian's aapt and writes one R class per package.
#   link-resources.sh main  (generate-sources: target/aars -> target/classes, R, resources.ap_)
#   link-resources.sh test  (process-test-resources: target/test-aars -> target/test-classes)
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
unpack() { # $1 = folder of AARs, $2 = class folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=$T/aar-unpacked/$(basename "$aar" .aar)
    rm -rf "$d"; mkdir -p "$d"
    (cd "$d" && jar xf "$(realpath "$OLDPWD/$aar")")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -e "$j" ]; then (cd "$2" && unzip -qo "$(realpath "$OLDPWD/$j")"); fi
    done
  done
}
if [ "${1:-main}" = test ]; then unpack $T/test-aars $T/test-classes; exit 0; fi

# Nothing to do while the linked resources are newer than every input.
if [ -f $T/resources.ap_ ] && [ -d $T/classes/androidx ] && \
   [ -z "$(find src/main/res src/main/AndroidManifest.xml pom.xml scripts -newer $T/resources.ap_ -print -quit)" ]; then
  exit 0
fi
unpack $T/aars $T/classes
rm -rf $T/aar-res $T/generated-sources/r; mkdir -p $T/aar-res $T/generated-sources/r
args=()
for aar in $T/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar-unpacked/$n
  if [ ! -d "$d/res" ] || [ -z "$(ls -A "$d/res")" ]; then continue; fi
  r=$T/aar-res/$n; cp -r "$d/res" "$r"
  find "$r" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
    -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="fraction">\2</item>#g' {} +
  find "$r" -name '*.xml' -not -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +
  args+=(-S "$r")
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --output-text-symbols $T

# One R class per AAR package, holding the AAR's symbols with the app's final ids.
for aar in $T/aars/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  if [ ! -s "$d/R.txt" ]; then continue; fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -z "$pkg" ] || [ "$pkg" = com.valsalix.screenrecorder ]; then continue; fi
  out=$T/generated-sources/r/${pkg//.//}/R.java
  if [ -e "$out" ]; then continue; fi
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { key = $2 " " $3; kind[key] = $1; sub(/^[^ ]+ [^ ]+ [^ ]+ /, ""); val[key] = $0; next }
    { key = $2 " " $3; if (key in val && !(key in seen)) { seen[key] = 1; types[$2] = types[$2] key "\n" } }
    END {
      print "package " pkg ";\npublic final class R {"
      for (t in types) {
        print "  public static final class " t " {"
        n = split(types[t], keys, "\n")
        for (i = 1; i <= n; i++) if (keys[i] != "") {
          split(keys[i], p, " ")
          print "    public static final " kind[keys[i]] " " p[2] " = " val[keys[i]] ";"
        }
        print "  }"
      }
      print "}"
    }' $T/R.txt "$d/R.txt" > "$out"
done
