#!/bin/sh
# Builds the project, starts the stand-in server (stubs/java/stubs/StandInServer: the browser's
# RPC server, page proxy and sample web site) on 127.0.0.1:PORT, and runs the browser in
# MicroEmulator's window with all its HTTP going through the stand-in as proxy. Without $DISPLAY
# the window runs under xvfb-run. The server stops when the emulator exits.
# FileConnection is MicroEmulator's file system extension (--impl): roots c/ and e/ under
# ~/.microemulator/filesystem. Sent SMS go to target/sms-outbox.txt.
# Usage: stubs/start.sh [port]   (default 8080)
set -e
cd "$(dirname "$0")/.."
PORT=${1:-8080}
mvn -q -B -DskipTests compile
mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
java -cp "$CP" stubs.StandInServer "$PORT" stubs &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
RUN=
[ -z "$DISPLAY" ] && RUN="xvfb-run -a"
# PacketBuffer makes structs with Class.newInstance; after ~15 calls the JDK would switch to a generated
# accessor class that MicroEmulator's MIDlet class loader cannot define (IllegalAccessError): keep it off.
$RUN java -Dsun.reflect.inflationThreshold=2147483647 -Dsms.outbox=target/sms-outbox.txt -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$CP" org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem unnamed.BrowserMIDlet
