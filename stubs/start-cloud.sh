#!/usr/bin/env bash
# Stand-in for the Dropbox, Google Drive and OneDrive services that cloud sync calls: serves them
# on 127.0.0.1 (default port 8766), keeping files under --data-dir (default stubs/build/cloud).
# Usage: stubs/start-cloud.sh [--port N] [--data-dir DIR]
set -euo pipefail
exec python3 "$(dirname "$0")/cloud_server.py" "$@"
