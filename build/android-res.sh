#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into what javac/kotlinc/Robolectric need:
#  1. unzips each AAR; its classes.jar (and libs/*.jar) are unzipped onto the class path
#     (main AARs -> target/classes, test-only AARs -> target/test-classes);
#  2. rewrites three aapt2-only idioms in the libraries' res/ so that aapt v1 accepts them;
#  3. runs aapt once: R.java for the app and one resource apk holding app + library resources
#     (Robolectric's android_resource_apk); then writes each library package's R.java from its R.txt.
# Usage: android-res.sh <basedir> <build directory>      (run by exec-maven-plugin, generate-sources)
set -euo pipefail
base=$1; target=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

lib=$target/aar-unpacked
rm -rf "$lib" && mkdir -p "$lib" "$target/classes" "$target/test-classes"

unpack() { # $1: folder of .aar files, $2: where their classes go
  local f d j
  for f in "$1"/*.aar; do
    [ -e "$f" ] || continue
    d=$lib/$(basename "$f" .aar)
    unzip -q -o "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -q -o "$j" -d "$2"
    done
    rm -f "$2/META-INF/MANIFEST.MF"
    [ "$2" = "$target/classes" ] && touch "$d/.main"
  done
  return 0
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

# aapt v1 knows no <id name=".."/>, no format on a re-declared android: attr,
# and no forward reference "@id/x" to an id that a later file or line declares with "@+id/x"
aapt1_compat() {
  find "$1" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
  find "$1" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
}
# the app's res/ too, on a copy, so that its sources stay as AGP wants them
rm -rf "$target/res-app" && cp -r "$base/src/main/res" "$target/res-app" && aapt1_compat "$target/res-app"
res=(-S "$target/res-app"); pkgs=()
for d in "$lib"/*/; do
  [ -f "$d/.main" ] || continue
  if [ -d "$d/res" ]; then
    aapt1_compat "$d/res"
    res+=(-S "$d/res")
  fi
  # a library whose R.txt is not empty has code that reads its own R class
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1) $d/R.txt")
  fi
done

gen=$target/generated-sources/aapt
rm -rf "$gen" && mkdir -p "$gen"
assets=(); [ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  "${res[@]}" "${assets[@]}" \
  -J "$gen" --output-text-symbols "$target" \
  -F "$target/resources.ap_"

# R.java of each library package: only the symbols of that library's R.txt, with the ids that aapt gave
# (aapt's own --extra-packages would write the app's full R, ~40k lines, into every package: 1.2M lines to compile)
for entry in "${pkgs[@]}"; do
  pkg=${entry%% *}; rtxt=${entry#* }
  out=$gen/${pkg//.//}/R.java; mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    ($2 " " $3) in val {
      if (!($2 in body)) order[++n] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[$2 " " $3] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
          print "}" }' "$target/R.txt" "$rtxt" > "$out"
done
