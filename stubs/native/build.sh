#!/usr/bin/env bash
# Builds each stubs/native/NAME.c (gcc) or NAME.cc/NAME.cpp (g++) into OUT/libNAME.so. A file's line "// link: FLAGS"
# gives what it links.
set -euo pipefail
out=$1; here=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
for c in "$here"/*.c "$here"/*.cc "$here"/*.cpp; do
	[ -e "$c" ] || continue
	name=$(basename "${c%.*}")
	case $c in *.c) cc=gcc;; *) cc=g++;; esac
	link=$(sed -n 's|^// link: ||p' "$c" | head -n 1)
	if [ ! "$out/lib$name.so" -nt "$c" ]; then
		$cc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$name.so" "$c" $link
	fi
done
