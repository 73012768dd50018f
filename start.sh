#!/usr/bin/env bash
# Starts the app under Robolectric with the backend stand-in: see README.md.
cd "$(dirname "$0")" && mkdir -p target /storage/emulated/0 && printf '%s\n' "$@" > target/start-args
exec mvn -q -Pstart test
