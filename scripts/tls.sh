#!/usr/bin/env bash
# Makes, once, the TLS files for the local HTTPS servers (the stub's and the tests' audiences
# endpoint on https://localhost): a key store with a self-signed certificate for localhost, and a
# trust store holding that certificate for the JVMs that run the tests and the example.
# Usage: tls.sh <dir>
set -euo pipefail
dir=$1
[ -f "$dir/truststore.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12"
keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
keytool -exportcert -alias localhost -keystore "$dir/server.p12" -storepass changeit -file "$dir/localhost.crt"
keytool -importcert -noprompt -alias localhost -file "$dir/localhost.crt" \
    -storetype PKCS12 -keystore "$dir/truststore.p12" -storepass changeit
