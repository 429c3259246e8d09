#!/usr/bin/env bash
# Android part of the Maven build (run by antrun in generate-sources):
# unpacks the library aars (classes into target/classes, resources kept), then makes the R classes
# of the app and of each library with Debian's aapt. Skipped when its inputs did not change.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/aar-x" "$T/test-aar-classes" "$T/generated-sources/r" "$T/tmp"

stamp=$( { ls -l $T/aars $T/test-aars 2>/dev/null; find src/main/res src/main/AndroidManifest.xml build/prepare.sh -type f -exec md5sum {} + | sort; } | md5sum | cut -d' ' -f1)
if [[ -f $T/prepare.stamp && $(cat $T/prepare.stamp) == "$stamp" && -f $T/resources.ap_ ]]; then
  echo "prepare: up to date"; exit 0
fi

unpack_classes() { # $1 = aar dir, $2 = destination
  local jar
  for jar in "$1/classes.jar" "$1"/libs/*.jar; do
    [[ -f $jar ]] && unzip -qqo "$jar" -x 'META-INF/*' 'module-info.class' -d "$2" 2>/dev/null || true
  done
  return 0
}

pkgs=(); resdirs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/aar-x/$name
  rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" $T/classes
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    # aapt v1 reads neither aapt2's <id name=".."/> nor a format on a redeclared android: attr
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' \
      -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    resdirs+=(-S "$dir/res")
    [[ $pkg == androidx.cardview ]] || pkgs+=("$pkg")
  fi
done
for aar in $T/test-aars/*.aar; do
  [[ -f $T/aars/$(basename "$aar") ]] && continue
  [[ -f $aar ]] || continue
  dir=$T/aar-x/test-$(basename "$aar" .aar); rm -rf "$dir"; mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  unpack_classes "$dir" $T/test-aar-classes
done

# Forward @id/ references in library layouts: declare every id used in a layout once.
ids=$T/aar-x/ids/res/values; mkdir -p "$ids"
{ echo '<resources>'
  cat $T/aar-x/*/res/layout*/*.xml 2>/dev/null | grep -o '@id/[A-Za-z0-9_]*' | sort -u | sed -E 's#@id/(.*)#<item type="id" name="\1"/>#'
  echo '</resources>'; } > "$ids/ids.xml"

rm -f $T/prepare.stamp; rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -S "$T/aar-x/ids/res" \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
echo "$stamp" > $T/prepare.stamp
