#!/usr/bin/env bash
# Starts the app in its host: Robolectric launches the launcher activity against the stand-in
# server (stubs/server), prints the texts of the first screen and, where Robolectric's native
# graphics runs (x86_64), saves target/screenshots/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
graphics=LEGACY
if [ "$(uname -m)" = x86_64 ]; then graphics=NATIVE; fi
mvn -B test -Dtest=AppStartTest -Drobolectric.graphicsMode=$graphics "$@" | grep -vE '^\[(INFO|WARNING)\]'
