#!/bin/bash
# Makes the stand-in SoundCloud server's self-signed certificate (never committed) in folder $1:
# soundcloud.jks holds the server's key, soundcloud-trust.jks the certificate the client trusts.
set -e
dir=${1:-target}
[ -f "$dir/soundcloud-trust.jks" ] && exit 0
mkdir -p "$dir"
keytool -genkeypair -keystore "$dir/soundcloud.jks" -storepass standin -keypass standin -alias soundcloud \
  -keyalg RSA -keysize 2048 -validity 3650 -dname CN=soundcloud.com \
  -ext SAN=dns:soundcloud.com,dns:api-v2.soundcloud.com,dns:a-v2.sndcdn.com,dns:cf-media.sndcdn.com,dns:cf-hls-media.sndcdn.com
keytool -exportcert -keystore "$dir/soundcloud.jks" -storepass standin -alias soundcloud -file "$dir/soundcloud.crt"
keytool -importcert -noprompt -keystore "$dir/soundcloud-trust.jks" -storepass standin -alias soundcloud -file "$dir/soundcloud.crt"
