#!/usr/bin/env bash
# What the stand-ins' stop.sh scripts share: stops the host whose pid stands in a pid file.
# Arguments: the host's name, its pid file, a word its command line holds (a pid that the system
# has since given to another program is left alone), and the seconds it gets before it is killed.
set -euo pipefail
NAME=$1
PID_FILE=$2
MATCH=$3
WAIT=$4

if [ ! -f "$PID_FILE" ]; then
  echo "$NAME is not running (no $PID_FILE)"
  exit 0
fi
PID="$(cat "$PID_FILE")"
if kill -0 "$PID" 2>/dev/null && grep -q "$MATCH" "/proc/$PID/cmdline" 2>/dev/null; then
  kill "$PID"
  for _ in $(seq 1 "$WAIT"); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
  done
  if kill -0 "$PID" 2>/dev/null; then
    kill -9 "$PID"
  fi
  echo "$NAME stopped (pid $PID)"
else
  echo "$NAME is not running (stale pid $PID)"
fi
rm -f "$PID_FILE"
