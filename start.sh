#!/usr/bin/env bash
# Builds PSFX, starts the stand-in list and snapshot service from stubs/ and opens PSFX in
# MicroEmulator's window (under xvfb-run where there is no display). Stops the stand-in on exit.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -DskipTests package
# MicroEmulator reads the MIDlet descriptor from a file: the jar's manifest holds it.
(cd target && jar xf psfx.jar META-INF/MANIFEST.MF)

java stubs/CameraService.java "$@" &
stub=$!
trap 'kill $stub 2>/dev/null' EXIT
port=$(sed -n 's#^LIST_URL=http://[^:/]*:\([0-9]*\)/.*#\1#p' src/main/resources/app.properties)
for _ in $(seq 50); do (echo >"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break; sleep 0.2; done

run=()
[ -n "${DISPLAY:-}" ] || run=(xvfb-run -a -s "-screen 0 1024x768x24")
"${run[@]}" java -jar target/lib/microemulator.jar --appclasspath target/psfx.jar \
    --propertiesjad target/META-INF/MANIFEST.MF lanvirel.PSFX
