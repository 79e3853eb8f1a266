#!/usr/bin/env bash
# Stops the message host (Kafka broker) started by stubs/kafka/start.sh, by its pid file. Topics and
# messages stay in the data folder; remove that folder (default /tmp/surveillance-kafka) to start
# empty.
set -euo pipefail
DATA="${KAFKA_DATA_DIR:-/tmp/surveillance-kafka}"
exec "$(dirname "$0")/../stop-pid.sh" Kafka "$DATA/kafka.pid" kafka.Kafka 60
