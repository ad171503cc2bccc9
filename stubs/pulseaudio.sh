#!/bin/bash
# The sound card: Debian's PulseAudio with a null sink, started when none runs.
pactl info >/dev/null 2>&1 && exit 0
pulseaudio -D --exit-idle-time=-1 -n --load=module-null-sink --load=module-native-protocol-unix
for i in $(seq 50); do pactl info >/dev/null 2>&1 && exit 0; sleep 0.1; done
echo "PulseAudio did not start" >&2; exit 1
