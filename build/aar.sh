#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied: each one into its own folder (for its res/),
# and its classes.jar onto the main or test class path.
set -e
aars=$1; classes=$2; testClasses=$3
unpack() {
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="${aar%.aar}"
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        if [ -f "$dir/classes.jar" ]; then (cd "$2" && jar xf "$dir/classes.jar"); fi
    done
}
unpack "$aars/main" "$classes"
unpack "$aars/test" "$testClasses"
mkdir -p "$(dirname "$classes")/generated-sources/r"
