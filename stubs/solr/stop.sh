#!/usr/bin/env bash
# Stops the search host (Solr) started by stubs/solr/start.sh, by its pid file. The index stays in
# the data folder; remove that folder (default /tmp/surveillance-solr) to start empty.
set -euo pipefail
DATA="${SOLR_DATA_DIR:-/tmp/surveillance-solr}"
PID_FILE="$DATA/solr.pid"

if [ ! -f "$PID_FILE" ]; then
  echo "Solr is not running (no $PID_FILE)"
  exit 0
fi
PID="$(cat "$PID_FILE")"
if kill -0 "$PID" 2>/dev/null && grep -q "SolrRunner" "/proc/$PID/cmdline" 2>/dev/null; then
  kill "$PID"
  for _ in $(seq 1 30); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
  done
  if kill -0 "$PID" 2>/dev/null; then
    kill -9 "$PID"
  fi
  echo "Solr stopped (pid $PID)"
else
  echo "Solr is not running (stale pid $PID)"
fi
rm -f "$PID_FILE"
