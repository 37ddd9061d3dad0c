#!/bin/sh
# Builds the MIDlet, starts the portal server's stand-in (stubs/PortalServer.java) on a free
# loopback port and the MIDlet in MicroEmulator's window, with `fm` pointing at the stand-in
# (under Xvfb on :9 when there is no display).
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
# no sound device here: MMAPI plays into the null ALSA output of stubs/asound.conf
export ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf"
HOST="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
java stubs/PortalServer.java stubs/portal target/posted.txt > target/portal.log 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
until grep -q '^port' target/portal.log; do sleep 0.2; done
printf 'fm: http://localhost:%s/fm/\n' "$(awk '/^port/ {print $2}' target/portal.log)" > target/portal.jad
if [ -z "$DISPLAY" ]; then
	export DISPLAY=:9
	Xvfb :9 -screen 0 640x560x24 >/dev/null 2>&1 &
	sleep 1
fi
java -cp "$HOST:target/classes" org.microemu.app.Main --rms memory --propertiesjad target/portal.jad survol.FM.FM
