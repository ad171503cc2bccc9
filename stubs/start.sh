#!/bin/bash
# Starts the stand-in Minecraft client with the mod installed as a user installs it:
#   bash stubs/start.sh [game folder, default run/] [folder of SoundCloud tracks, default stubs/tracks]
# Builds if needed, copies the mod jar to <game folder>/mods/, starts the PulseAudio null sink
# when none runs and the stand-in SoundCloud server, then opens the client's window.
set -e
cd "$(dirname "$0")/.."
game=$(realpath -m "${1:-run}")
tracks=$(realpath -m "${2:-stubs/tracks}")
jar=target/musicplayer-1.0.0.jar
if [ ! -f "$jar" ] || [ -n "$(find src stubs pom.xml -newer "$jar" -type f | head -1)" ]; then
  mvn -q package -DskipTests
fi
mkdir -p "$game/mods"
cp "$jar" "$game/mods/"
bash stubs/pulseaudio.sh
net="-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=target/soundcloud-trust.jks -Djavax.net.ssl.trustStorePassword=standin"
cp="target/musicplayer-1.0.0-standin.jar:target/standin-lib/*"
java -cp "$cp" standin.soundcloud.SoundCloudServer "$tracks" $SOUNDCLOUD_OPTIONS &
server=$!
trap 'kill $server 2>/dev/null' EXIT
java -javaagent:target/musicplayer-1.0.0-standin.jar $net -cp "$cp" standin.Main "$game"
