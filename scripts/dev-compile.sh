#!/usr/bin/env bash
# Developer aid: one compile at a time (flock), in its own build dir, output to $1 (default /tmp/compile.log).
LOG=${1:-/tmp/compile.log}
cd "$(dirname "$0")/.."
flock /tmp/couple-compile.lock mvn -o -q -B -DbuildDir=/tmp/couple-dev-build test-compile > "$LOG" 2>&1
echo "exit $? — kotlin errors: $(grep -c '^\[ERROR\] /' "$LOG")  (log: $LOG)"
