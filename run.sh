#!/bin/bash
# Starts the app: builds if needed, starts the stand-in servers, launches MainActivity under Robolectric
# on a route (default: home; e.g. product, product:8690000000012, settings, report-sales), types the
# optional text into the screen's first text field, presses the buttons named (comma-separated, in
# order), prints the screen's texts and writes its picture to target/start-<route>.png.
#   usage: bash run.sh [route] [text] [button,button...]
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.route="${1:-home}" -Dstart.type="${2:-}" -Dstart.press="${3:-}"
