#!/usr/bin/env bash
# Starts the push server stand-in (stubs/server) on the ports of stubs/server/server.properties,
# runs the given command, then stops the server. Exits with the command's status.
set -u
cd "$(dirname "$0")/.."
mkdir -p target
mvn -B -q -f stubs/server/pom.xml compile || exit 1
mvn -B -q -f stubs/server/pom.xml exec:java > target/push-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
port=$(sed -n 's/^http.port=//p' stubs/server/server.properties)
for _ in $(seq 120); do
  (exec 3<>/dev/tcp/localhost/"$port") 2>/dev/null && break
  kill -0 $server 2>/dev/null || { cat target/push-server.log; exit 1; }
  sleep 1
done
"$@"
