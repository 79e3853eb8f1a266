#!/usr/bin/env bash
# Stops the search host (Solr) started by stubs/solr/start.sh, by its pid file. The index stays in
# the data folder; remove that folder (default /tmp/surveillance-solr) to start empty.
set -euo pipefail
DATA="${SOLR_DATA_DIR:-/tmp/surveillance-solr}"
exec "$(dirname "$0")/../stop-pid.sh" Solr "$DATA/solr.pid" SolrRunner 30
