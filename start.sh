#!/usr/bin/env bash
# Builds LorroVio, starts the wasteof.money stand-in (stubs/wasteof) on loopback and runs
# LorroVio in MicroEmulator's window, pointed at the stand-in by stubs/lorrovio.jad.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath
cp="target/classes:$(cat target/classpath)"
java -cp "$cp" wasteof.WasteofServer 8765 stubs/wasteof/wasteof.json &
trap 'kill $!' EXIT
java -cp "$cp" org.microemu.app.Main lorrovio.LorroVio --propertiesjad stubs/lorrovio.jad
