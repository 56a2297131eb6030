#!/usr/bin/env bash
# Starts the app in the host (src/test/java/com/rennorel/host) and plays a steps file, one step a line:
#   bash run.sh steps.txt [activity-class [more -D options for the host, e.g. -Dhost.permissions=deny]]
# Without an activity class (or with ""), the manifest's launcher starts. Files named in steps (shot, frames)
# are relative to the current directory.
set -euo pipefail
if [ $# -lt 1 ]; then
    echo "usage: bash run.sh steps.txt [activity-class [-Dhost.permissions=deny]]" >&2
    exit 2
fi
here="$PWD"
steps="$(cd "$(dirname "$1")" && pwd)/$(basename "$1")"
cd "$(dirname "$0")"
exec mvn -q -B test -Dtest=HostRun -Dsurefire.failIfNoSpecifiedTests=false \
    "-Dhost.steps=$steps" "-Dhost.cwd=$here" ${2:+"-Dhost.activity=$2"} "${@:3}"
