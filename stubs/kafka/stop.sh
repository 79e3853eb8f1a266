#!/usr/bin/env bash
# Stops the message host (Kafka broker) started by stubs/kafka/start.sh, by its pid file. Topics and
# messages stay in the data folder; remove that folder (default /tmp/surveillance-kafka) to start
# empty.
set -euo pipefail
DATA="${KAFKA_DATA_DIR:-/tmp/surveillance-kafka}"
PID_FILE="$DATA/kafka.pid"

if [ ! -f "$PID_FILE" ]; then
  echo "Kafka is not running (no $PID_FILE)"
  exit 0
fi
PID="$(cat "$PID_FILE")"
if kill -0 "$PID" 2>/dev/null && grep -q "kafka.Kafka" "/proc/$PID/cmdline" 2>/dev/null; then
  kill "$PID"
  for _ in $(seq 1 60); do
    kill -0 "$PID" 2>/dev/null || break
    sleep 1
  done
  if kill -0 "$PID" 2>/dev/null; then
    kill -9 "$PID"
  fi
  echo "Kafka stopped (pid $PID)"
else
  echo "Kafka is not running (stale pid $PID)"
fi
rm -f "$PID_FILE"
