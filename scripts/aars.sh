#!/usr/bin/env bash
# Puts the classes of every copied AAR on the class path and builds R with Debian's aapt.
# Run by Maven (exec-maven-plugin, generate-sources) from the project root.
set -euo pipefail
target=target
rm -rf "$target/aar-x"
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-x"
resargs=()
packages=()
for aar in "$target"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    out="$target/aar-x/$name"
    unzip -qo "$aar" -d "$out"
    dest="$target/test-classes"
    if [ -f "$target/aar/$name.aar" ]; then
        dest="$target/classes"
        if [ -d "$out/res" ]; then resargs+=(-S "$out/res"); fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)
        if [ -n "$pkg" ]; then packages+=("$pkg"); fi
    fi
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
    -M src/main/AndroidManifest.xml -S src/main/res "${resargs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" -F "$target/resources.ap_"
