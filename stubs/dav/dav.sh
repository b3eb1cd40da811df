#!/bin/sh
# Starts or stops the WebDAV server for sync (Debian's apache2 with mod_dav and mod_dav_fs) on
# https://127.0.0.1:8443/dav/notes/ with Basic auth user@example.com / s3cret-Pass.
#   sh stubs/dav/dav.sh start|stop
# Needs: apt-get install -y --no-install-recommends apache2 apache2-utils openssl
# The self-signed certificate (IP:127.0.0.1, DNS:localhost) goes into $D/tls/trust.p12 (password
# changeit), which the tests' JVM trusts through -Djavax.net.ssl.trustStore (see pom.xml).
set -eu
D=${NEWNOTE_DAV_DIR:-/tmp/newnote-dav}
HERE=$(cd "$(dirname "$0")" && pwd)
case "${1:-start}" in
start)
  mkdir -p $D/conf $D/data/www/dav/notes $D/data/lock $D/logs $D/run $D/tls
  if [ ! -f $D/tls/server.crt ]; then
    openssl req -x509 -newkey rsa:2048 -sha256 -days 3650 -nodes \
      -keyout $D/tls/server.key -out $D/tls/server.crt -subj "/CN=localhost" \
      -addext "subjectAltName=IP:127.0.0.1,DNS:localhost" -addext "basicConstraints=critical,CA:TRUE" \
      -addext "keyUsage=critical,digitalSignature,keyCertSign" -addext "extendedKeyUsage=serverAuth" 2>/dev/null
    rm -f $D/tls/trust.p12
    keytool -importcert -noprompt -alias newnote-dav -file $D/tls/server.crt \
      -keystore $D/tls/trust.p12 -storetype PKCS12 -storepass changeit >/dev/null
  fi
  [ -f $D/conf/htpasswd ] || htpasswd -bcB $D/conf/htpasswd user@example.com 's3cret-Pass'
  sed "s|@DIR@|$D|g" "$HERE/httpd.conf" > $D/conf/httpd.conf
  if [ "$(id -u)" = 0 ]; then chown -R www-data:www-data $D/data; fi
  if [ -f $D/run/httpd.pid ] && kill -0 "$(cat $D/run/httpd.pid)" 2>/dev/null; then
    echo "DAV server already running (PID $(cat $D/run/httpd.pid))"; exit 0
  fi
  /usr/sbin/apache2 -f $D/conf/httpd.conf -k start
  sleep 1
  echo "DAV server on https://127.0.0.1:8443/dav/notes/ (PID $(cat $D/run/httpd.pid))"
  ;;
stop)
  if [ -f $D/run/httpd.pid ]; then kill "$(cat $D/run/httpd.pid)" 2>/dev/null || true; rm -f $D/run/httpd.pid; fi
  ;;
*) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
