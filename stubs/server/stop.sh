#!/usr/bin/env bash
# Stand-in server for the REST services outside this tree: stops the server that
# stubs/server/start.sh started (by the pid in its pid file). The data it kept in memory is lost;
# the TLS stores stay for the next start.
set -euo pipefail

DATA_DIR=${STUBS_DATA_DIR:-/tmp/surveillance-stubs}
PID_FILE=$DATA_DIR/server.pid

if [[ ! -f $PID_FILE ]]; then
    echo "Not running (no $PID_FILE)."
    exit 0
fi
PID=$(cat "$PID_FILE")
if kill -0 "$PID" 2>/dev/null; then
    kill "$PID"
    for _ in $(seq 1 20); do
        kill -0 "$PID" 2>/dev/null || break
        sleep 0.5
    done
    if kill -0 "$PID" 2>/dev/null; then
        kill -9 "$PID"
    fi
    echo "Stopped stand-in server (pid $PID)."
else
    echo "Not running (stale pid $PID)."
fi
rm -f "$PID_FILE"
