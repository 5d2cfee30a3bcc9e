#!/usr/bin/env bash
# Does the Android part of the build that Maven has no plugin for:
#  - expands each AAR dependency and puts its classes.jar on the class path
#    (main AARs into target/classes, test-only AARs into target/test-classes);
#  - runs Debian's aapt over this project's res/ and the AARs' res/ to make the R classes
#    (one per package) and the resource package (.ap_) that Robolectric loads.
# Usage: android-resources.sh <target dir> <framework-res.apk> <project dir>
set -euo pipefail
target=$1
framework=$2
project=$3
expanded=$target/aar-expanded
gen=$target/generated-sources/r
mkdir -p "$expanded" "$gen" "$target/classes" "$target/test-classes"

packages=()
res_dirs=()
declare -A seen
expand() { # <dir with .aar files> <classes destination>
    [ -d "$1" ] || return 0
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] && [ -z "${seen[$(basename "$aar")]:-}" ] || continue
        seen[$(basename "$aar")]=1
        local dir=$expanded/$(basename "$aar" .aar)
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            (cd "$dir" && jar xf "$aar")
            if [ -f "$dir/classes.jar" ]; then
                (cd "$2" && jar xf "$dir/classes.jar" && rm -rf META-INF/MANIFEST.MF)
            fi
            if [ -d "$dir/res" ]; then
                # This aapt knows API 29: ids become items, and the API 31 lStar attribute goes.
                find "$dir/res" -name '*.xml' -exec sed -i -E \
                    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
                    -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
                    -e 's#[[:space:]]*android:lStar="[^"]*"##g' {} +
            fi
        fi
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_dirs+=(-S "$dir/res")
            packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
        fi
    done
}
expand "$target/aar/main" "$target/classes"
expand "$target/aar/test" "$target/test-classes"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    --extra-packages "$extra" \
    -J "$gen" \
    -M "$project/src/main/AndroidManifest.xml" \
    -S "$project/src/main/res" "${res_dirs[@]}" \
    -I "$framework" \
    -F "$target/ope.ap_"
