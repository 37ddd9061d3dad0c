#!/bin/sh
# Builds the MIDlet and starts it in MicroEmulator's window (under Xvfb on :9 when there is no display).
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package
# no sound device here: MMAPI plays into the null ALSA output of stubs/asound.conf
export ALSA_CONFIG_PATH="/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf"
HOST="$HOME/.m2/repository/org/microemu/microemulator/2.0.4/microemulator-2.0.4.jar"
if [ -z "$DISPLAY" ]; then
	export DISPLAY=:9
	Xvfb :9 -screen 0 640x560x24 >/dev/null 2>&1 &
	sleep 1
fi
exec java -cp "$HOST:target/classes" org.microemu.app.Main --rms memory survol.FM.FM
