#!/usr/bin/env bash
# Stand-in server for the REST services outside this tree (risk-model service, ...): builds it,
# makes its TLS key store and a trust store for the callers once, and starts it in the
# background (HTTP 127.0.0.1:9090, HTTPS 127.0.0.1:9443). Running it again while the server is
# up changes nothing. Stop it with stubs/server/stop.sh.
#
# Settings (environment): STUBS_DATA_DIR (/tmp/surveillance-stubs), STUBS_HTTP_PORT (9090),
# STUBS_HTTPS_PORT (9443), JAVA (java), MVN (mvn).
set -euo pipefail

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)
DATA_DIR=${STUBS_DATA_DIR:-/tmp/surveillance-stubs}
HTTP_PORT=${STUBS_HTTP_PORT:-9090}
HTTPS_PORT=${STUBS_HTTPS_PORT:-9443}
JAVA=${JAVA:-java}
MVN=${MVN:-mvn}

TLS_DIR=$DATA_DIR/tls
STORE_PASSWORD=changeit
KEYSTORE=$TLS_DIR/server-keystore.p12
TRUSTSTORE=$TLS_DIR/truststore.jks
TRUSTSTORE_P12=$TLS_DIR/truststore.p12
CERT=$TLS_DIR/server-cert.pem
PID_FILE=$DATA_DIR/server.pid
LOG_FILE=$DATA_DIR/server.log

port_answers() {
    curl -s -o /dev/null --max-time 2 "http://127.0.0.1:$HTTP_PORT/stubs/status"
}

report() {
    echo "Stand-in server up (pid $(cat "$PID_FILE" 2>/dev/null || echo '?')):"
    echo "  http://127.0.0.1:$HTTP_PORT   https://127.0.0.1:$HTTPS_PORT"
    echo "  log:        $LOG_FILE"
    echo "  key store:  $KEYSTORE (PKCS12, password $STORE_PASSWORD)"
    echo "  trust store: $TRUSTSTORE (JKS) and $TRUSTSTORE_P12 (PKCS12), password $STORE_PASSWORD" \
         "(Base64 $(printf %s "$STORE_PASSWORD" | base64))"
    echo "  certificate: $CERT"
}

mkdir -p "$DATA_DIR" "$TLS_DIR"

if [[ -f $PID_FILE ]] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
    for _ in $(seq 1 60); do
        port_answers && { echo "Already running."; report; exit 0; }
        sleep 0.5
    done
    echo "Process $(cat "$PID_FILE") is alive but port $HTTP_PORT does not answer; see $LOG_FILE" >&2
    exit 1
fi
rm -f "$PID_FILE"

if port_answers; then
    echo "Port $HTTP_PORT already answers, but not from a server this script started ($PID_FILE missing)." >&2
    exit 1
fi

# Key store (once), then the callers' trust store from its certificate.
if [[ ! -f $KEYSTORE ]]; then
    rm -f "$TRUSTSTORE" "$TRUSTSTORE_P12" "$CERT"
    keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=127.0.0.1, OU=stand-in, O=surveillance" -ext "SAN=ip:127.0.0.1,dns:localhost" \
        -storetype PKCS12 -keystore "$KEYSTORE" -storepass "$STORE_PASSWORD" -keypass "$STORE_PASSWORD" \
        -noprompt >/dev/null 2>&1
fi
if [[ ! -f $CERT ]]; then
    keytool -exportcert -rfc -alias stand-in -keystore "$KEYSTORE" -storepass "$STORE_PASSWORD" -file "$CERT" >/dev/null 2>&1
fi
if [[ ! -f $TRUSTSTORE ]]; then
    # The JDK's own CAs too, so a JVM that trusts this store still reaches everything else.
    keytool -importkeystore -noprompt -srckeystore "$(dirname "$(readlink -f "$(command -v "$JAVA")")")/../lib/security/cacerts" \
        -srcstorepass changeit -destkeystore "$TRUSTSTORE" -deststoretype JKS -deststorepass "$STORE_PASSWORD" >/dev/null 2>&1
    keytool -importcert -noprompt -alias stand-in -file "$CERT" \
        -storetype JKS -keystore "$TRUSTSTORE" -storepass "$STORE_PASSWORD" >/dev/null 2>&1
fi
if [[ ! -f $TRUSTSTORE_P12 ]]; then
    keytool -importcert -noprompt -alias stand-in -file "$CERT" \
        -storetype PKCS12 -keystore "$TRUSTSTORE_P12" -storepass "$STORE_PASSWORD" >/dev/null 2>&1
fi

"$MVN" -B -q -f "$HERE/pom.xml" package
CLASSPATH_FILE=$HERE/target/classpath.txt
DEPS=$(cat "$CLASSPATH_FILE" 2>/dev/null || true)
if [[ -z $DEPS ]]; then
    DEPS=$HOME/.m2/repository/org/json/json/20180813/json-20180813.jar
fi

nohup setsid "$JAVA" \
    -Dstubs.host=127.0.0.1 -Dstubs.http.port="$HTTP_PORT" -Dstubs.https.port="$HTTPS_PORT" \
    -Dstubs.keystore="$KEYSTORE" -Dstubs.keystore.password="$STORE_PASSWORD" \
    -cp "$HERE/target/classes:$DEPS" surveillance.stubs.server.StandInServer \
    >>"$LOG_FILE" 2>&1 </dev/null &
echo $! >"$PID_FILE"

for _ in $(seq 1 60); do
    if port_answers; then
        report
        exit 0
    fi
    if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
        echo "The stand-in server exited; see $LOG_FILE:" >&2
        tail -n 20 "$LOG_FILE" >&2
        rm -f "$PID_FILE"
        exit 1
    fi
    sleep 0.5
done
echo "The stand-in server did not answer on port $HTTP_PORT within 30 s; see $LOG_FILE" >&2
exit 1
