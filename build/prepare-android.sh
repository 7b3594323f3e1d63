#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the classes of the AARs that Maven copied to target/aar on
# the class paths (main into target/classes, test into target/test-classes), then makes the R
# classes and the resource apk with Debian's aapt, as a Gradle build would.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/r
packages=()
resdirs=()
for scope in main test; do
  out=$t/classes; [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    x=$t/aar/x/$(basename "$aar" .aar)
    rm -rf "$x"; mkdir -p "$x"
    unzip -qo "$aar" -d "$x"
    for jar in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d $out
    done
    [ $scope = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x"/AndroidManifest.xml | head -1)")
    if [ -d "$x"/res ]; then
      # framework-res is API 29: it has no android:lStar, and its aapt wants ids as items.
      find "$x"/res -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' {} +
      resdirs+=(-S "$x"/res)
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  "${resdirs[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  -J $t/r -F $t/resources.ap_ --extra-packages "$extra"
javac -nowarn -d $t/classes $(find $t/r -name '*.java')
