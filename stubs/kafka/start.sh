#!/usr/bin/env bash
# Stands in for the message host (Kafka broker) the code expects: starts a real Kafka 3.7.2 broker
# (KRaft, one node, broker and controller) in the background on 127.0.0.1:9092 (controller 9093).
# Topics are created on first use. Exits 0 once 127.0.0.1:9092 accepts connections; exits 0 at
# once if it already does. Stop it with stubs/kafka/stop.sh. Settings (environment):
# KAFKA_DATA_DIR (/tmp/surveillance-kafka), KAFKA_JAVA_OPTS (-Xms128m -Xmx512m).
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
DATA="${KAFKA_DATA_DIR:-/tmp/surveillance-kafka}"
PID_FILE="$DATA/kafka.pid"
LOG_FILE="$DATA/kafka.log"
PROPS="$DATA/server.properties"
CP_FILE="$HERE/target/classpath.txt"

listening() { timeout 2 bash -c 'exec 3<>/dev/tcp/127.0.0.1/9092' 2>/dev/null; }
running() { [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; }

if listening; then
  echo "Kafka already listens on 127.0.0.1:9092"
  exit 0
fi

mkdir -p "$DATA"
# One start at a time (several test runs may call this together).
exec 9>"$DATA/start.lock"
flock 9

if ! running; then
  if listening; then exit 0; fi

  # The broker's classpath, resolved once (and again when the pom changes).
  if [ ! -s "$CP_FILE" ] || [ "$HERE/pom.xml" -nt "$CP_FILE" ]; then
    echo "resolving the broker's classpath ..."
    mvn -q -B -f "$HERE/pom.xml" dependency:build-classpath -Dmdep.outputFile="$CP_FILE"
  fi
  CP="$(cat "$CP_FILE")"
  # shellcheck disable=SC2206
  JAVA_OPTS=(${KAFKA_JAVA_OPTS:--Xms128m -Xmx512m} "-Dlog4j.configuration=file:$HERE/log4j.properties")

  # This folder's server.properties with log.dirs under the data folder.
  sed "s#^log\.dirs=.*#log.dirs=$DATA/data#" "$HERE/server.properties" >"$PROPS"

  # Format the storage once, with a cluster id kept in the data folder.
  if [ ! -f "$DATA/data/meta.properties" ]; then
    if [ ! -s "$DATA/cluster.id" ]; then
      java "${JAVA_OPTS[@]}" -cp "$CP" kafka.tools.StorageTool random-uuid 2>/dev/null | tail -n 1 >"$DATA/cluster.id"
    fi
    java "${JAVA_OPTS[@]}" -cp "$CP" kafka.tools.StorageTool format -t "$(cat "$DATA/cluster.id")" \
      -c "$PROPS" --ignore-formatted >>"$LOG_FILE" 2>&1
  fi

  echo "starting Kafka on 127.0.0.1:9092 (log $LOG_FILE) ..."
  nohup java "${JAVA_OPTS[@]}" -cp "$CP" kafka.Kafka "$PROPS" >>"$LOG_FILE" 2>&1 </dev/null 9>&- &
  echo $! >"$PID_FILE"
fi

for _ in $(seq 1 60); do
  if listening; then
    echo "Kafka is up: 127.0.0.1:9092 (pid $(cat "$PID_FILE"))"
    exit 0
  fi
  if ! running; then
    echo "Kafka exited while starting; last lines of $LOG_FILE:" >&2
    tail -n 40 "$LOG_FILE" >&2 || true
    exit 1
  fi
  sleep 1
done
echo "Kafka did not listen within 60 s; see $LOG_FILE" >&2
exit 1
