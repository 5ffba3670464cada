#!/usr/bin/env bash
# Builds the app for the API at $API_URL (default: the stand-in on this machine) and runs it on its
# Robolectric host (src/test/kotlin/world/osaimdev/vpn/DeviceHost.kt), which reads the user's
# commands from standard input. The ad stand-in sends its reward callback to that API.
set -euo pipefail
cd "$(dirname "$0")/.."
api=${API_URL:-http://127.0.0.1:8080/}
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dapi.url="$api" < /dev/null
exec java -Dads.ssv="${api}v1/ads/ssv" -Drobolectric.usePreinstrumentedJars=false \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.junit.runner.JUnitCore world.osaimdev.vpn.DeviceHost
