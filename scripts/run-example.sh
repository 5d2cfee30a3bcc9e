#!/usr/bin/env bash
# Runs the README example: starts the tracking-server stand-in (stubs/TrackingServer.java) on this
# machine, runs the example app (src/example/java) under Robolectric against it, stops the stand-in.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${STUB_PORT:-8085}

bash scripts/tls.sh target/tls >/dev/null
java stubs/TrackingServer.java "$port" target/tls/server.p12 &
stub=$!
trap 'kill $stub 2>/dev/null || true' EXIT
for _ in $(seq 100); do
    (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
    sleep 0.2
done

mvn -q -B -Pexample test -Dstub.port="$port"
