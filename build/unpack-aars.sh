#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack each AAR's classes.jar into the class folders.
# main AARs -> target/classes, test-only AARs -> target/test-classes. $1 is the build directory.
set -euo pipefail
target=$1
unpack() { # $1: folder of AARs (repository layout), $2: class folder
  mkdir -p "$2"
  find "$1" -name '*.aar' 2>/dev/null | sort | while read -r aar; do
    tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$aar" classes.jar 2>/dev/null || true)
    if [ -f "$tmp/classes.jar" ]; then (cd "$2" && jar xf "$tmp/classes.jar"); fi
    rm -rf "$tmp"
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"
