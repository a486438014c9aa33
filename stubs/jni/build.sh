#!/bin/bash
# Builds every stubs/jni/<Name>.c into <out>/lib<Name>.so (the JNI stand-ins loaded by
# System.loadLibrary("<Name>")). A line "// LIBS: ..." in a C file adds linker flags.
# usage: build.sh <out-dir> <java-home>
set -e
out=$1
jh=$2
[ -f "$jh/include/jni.h" ] || jh=$(dirname "$jh")
mkdir -p "$out"
for c in "$(dirname "$0")"/*.c; do
  name=$(basename "$c" .c)
  libs=$(sed -n 's,^// LIBS: ,,p' "$c")
  gcc -shared -fPIC -O2 -I"$jh/include" -I"$jh/include/linux" -o "$out/lib$name.so" "$c" $libs -lpthread
done
