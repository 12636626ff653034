#!/usr/bin/env bash
# Starts RealReplay in MicroEmulator's phone window, with the stand-ins it talks to:
# the game server (stubs.GameServer, as the HTTP proxy of the emulator's JVM), BlueCove's emulated
# Bluetooth radio (EmuServer) with the GPS receiver device on it (stubs.GpsDevice), and the
# location and SMS stand-ins on the emulator's classpath. Ctrl-C or closing the window ends all.
set -e
cd "$(dirname "$0")"
[ -f suite/target/realreplay.jad ] || mvn -q package -DskipTests
CP=$(cat suite/target/classpath.txt)
TRACK=$PWD/stubs/track.txt
GAME_PORT=${GAME_PORT:-8088}
BT_PORT=${BT_PORT:-8090}
GPS_ADDRESS=${GPS_ADDRESS:-0B1000000001}
BT="-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=$BT_PORT"
mkdir -p run
trap 'kill $(jobs -p) 2>/dev/null' EXIT

java -cp "$CP" stubs.GameServer "$GAME_PORT" &
(cd run && printf 'deviceInquiryDuration=2\ndeviceInquiryRandomDelay=false\n%s.deviceName=GPS receiver\n' \
    "$GPS_ADDRESS" > bluecove.emulator.properties && exec java -cp "$CP" com.intel.bluetooth.emu.EmuServer --port "$BT_PORT") &
sleep 3
java -cp "$CP" $BT -Dbluecove.deviceAddress="$GPS_ADDRESS" stubs.GpsDevice "$TRACK" &
java -cp "$CP" $BT -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$GAME_PORT" \
    -Dlocation.track="$TRACK" -Dsms.outbox="$PWD/run/sms-outbox.txt" \
    org.microemu.app.Main --rms file --appclasspath suite/target/realreplay.jar \
    --propertiesjad suite/target/realreplay.jad com.lanneria.realreplay.RealReplayMIDlet "$@"
