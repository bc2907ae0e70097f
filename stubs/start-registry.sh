#!/usr/bin/env bash
# Stand-in for the maker's module registry: builds the sample modules and serves them on
# 127.0.0.1 (default port 8765). Usage: stubs/start-registry.sh [--port N] [--build-only]
set -euo pipefail
exec python3 "$(dirname "$0")/registry_server.py" "$@"
