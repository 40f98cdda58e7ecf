#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase process-test-classes).
#   $1 = ${project.basedir}   $2 = ${project.build.directory}
# Builds the `keys` JNI stand-in (stubs/keys/keys.c) into target/native/libkeys.so,
# the folder on surefire's -Djava.library.path.
set -euo pipefail
base=$1
out=$2
jh=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out/native"
gcc -shared -fPIC -I"$jh/include" -I"$jh/include/linux" -o "$out/native/libkeys.so" "$base/stubs/keys/keys.c"
