#!/usr/bin/env bash
# Test-run settings for the backend stand-in (stubs/server): a self-signed certificate for every
# host name the app calls, a trust store holding it, and a hosts file that maps the names here.
set -euo pipefail
D=target/tls
HOSTS="noticias.example blog.example blog-site.example news-portal.example technews.example tecnolikeplus.com newsapp.example server.example anuncios-servicio.example ads-service.example podcasts.example anchor.fm videos.example localhost"
mkdir -p $D
for h in $HOSTS; do echo "${STUB_ADDRESS:-127.0.0.1} $h"; done > $D/hosts
[[ -f $D/trust.p12 ]] && exit 0
san=$(for h in $HOSTS; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
  -ext "SAN=${san%,}" -keystore $D/server.p12 -storetype PKCS12 -storepass stubpass -keypass stubpass
keytool -exportcert -alias stub -keystore $D/server.p12 -storepass stubpass -file $D/stub.crt
keytool -importcert -noprompt -alias stub -file $D/stub.crt -keystore $D/trust.p12 -storetype PKCS12 -storepass stubpass
