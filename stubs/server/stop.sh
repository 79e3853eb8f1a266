#!/usr/bin/env bash
# Stand-in server for the REST services outside this tree: stops the server that
# stubs/server/start.sh started (by the pid in its pid file). The data it kept in memory is lost;
# the TLS stores stay for the next start.
set -euo pipefail

DATA_DIR=${STUBS_DATA_DIR:-/tmp/surveillance-stubs}
exec "$(dirname "$0")/../stop-pid.sh" "Stand-in server" "$DATA_DIR/server.pid" StandInServer 10
