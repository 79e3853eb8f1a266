#!/usr/bin/env bash
# Stands in for the search host (Solr) the code expects: builds stubs/solr (once), copies the Solr
# home that ships in 015_solr/src/main/solr (core "sifs") to a data folder outside the source tree,
# and starts real Solr 8.11.4 in the background on http://127.0.0.1:8983/solr. Exits 0 once
# http://127.0.0.1:8983/solr/sifs/select?q=*:* answers; exits 0 at once if it already does.
# Stop it with stubs/solr/stop.sh. Settings (environment): SOLR_DATA_DIR (/tmp/surveillance-solr),
# SOLR_PORT (8983), SOLR_JAVA_OPTS (-Xms64m -Xmx512m).
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(cd "$HERE/../.." && pwd)"
HOME_SRC="$ROOT/015_solr/src/main/solr"
DATA="${SOLR_DATA_DIR:-/tmp/surveillance-solr}"
PORT="${SOLR_PORT:-8983}"
CORE=sifs
URL="http://127.0.0.1:$PORT/solr/$CORE/select?q=*:*&rows=0"
PID_FILE="$DATA/solr.pid"
LOG_FILE="$DATA/solr.log"
CP_FILE="$HERE/target/classpath.txt"
JAR="$HERE/target/solr-host-1.0.jar"

ready() { curl -sf -o /dev/null --max-time 5 "$URL"; }
running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }
port_open() { timeout 2 bash -c "exec 3<>/dev/tcp/127.0.0.1/$PORT" 2>/dev/null; }

if ready; then
  echo "Solr already answers at http://127.0.0.1:$PORT/solr/$CORE/"
  exit 0
fi

mkdir -p "$DATA"
# One start at a time (several test runs may call this together).
exec 9>"$DATA/start.lock"
flock 9

if ! running; then
  if ready; then exit 0; fi
  if port_open; then
    echo "port $PORT is taken by something that is not core $CORE of this Solr" >&2
    exit 1
  fi

  # Build the runner and its classpath when missing or older than the sources.
  if [ ! -s "$CP_FILE" ] || [ ! -f "$JAR" ] || [ "$HERE/pom.xml" -nt "$CP_FILE" ] \
     || [ -n "$(find "$HERE/src" -newer "$JAR" -type f 2>/dev/null)" ]; then
    echo "building $HERE ..."
    mvn -q -B -f "$HERE/pom.xml" package dependency:build-classpath -Dmdep.outputFile="$CP_FILE"
  fi

  # The Solr home is copied on every start so config changes in the tree take effect; the index
  # (home/$CORE/data) stays in the data folder.
  mkdir -p "$DATA/home" "$DATA/logs"
  cp -R "$HOME_SRC/." "$DATA/home/"

  echo "starting Solr on 127.0.0.1:$PORT (log $LOG_FILE) ..."
  # shellcheck disable=SC2086
  nohup java ${SOLR_JAVA_OPTS:--Xms64m -Xmx512m} -Dsolr.port="$PORT" -Dsolr.log.dir="$DATA/logs" \
    -cp "$JAR:$(cat "$CP_FILE")" surveillance.stubs.solr.SolrRunner "$DATA/home" \
    >>"$LOG_FILE" 2>&1 </dev/null 9>&- &
  echo $! >"$PID_FILE"
fi

for _ in $(seq 1 120); do
  if ready; then
    echo "Solr is up: http://127.0.0.1:$PORT/solr/$CORE/ (pid $(cat "$PID_FILE"))"
    exit 0
  fi
  if ! running; then
    echo "Solr exited while starting; last lines of $LOG_FILE:" >&2
    tail -n 40 "$LOG_FILE" >&2 || true
    exit 1
  fi
  sleep 1
done
echo "Solr did not answer within 120 s; see $LOG_FILE" >&2
exit 1
