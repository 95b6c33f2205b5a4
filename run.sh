#!/usr/bin/env bash
# Builds the MIDlet, starts the game-server stand-in (stubs/GameServer.java) on 127.0.0.1:8765,
# the address Wonder.jad points the client at, and opens the MIDlet in MicroEmulator's window
# (under xvfb-run where there is no display).
set -eu
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java -cp target/classes:target/test-classes GameServer 8765 &
server=$!
trap 'kill $server' EXIT
emulator=(java -cp "$(cat target/classpath.txt)" org.microemu.app.Main --appclasspath target/wonder.jar Wonder --propertiesjad Wonder.jad)
if [ -z "${DISPLAY:-}" ] && command -v xvfb-run > /dev/null; then
    xvfb-run -a -s "-screen 0 1024x768x24" "${emulator[@]}"
else
    "${emulator[@]}"
fi
