#!/bin/sh
# Runs the stub server (stubs/server) as its own process, for when one long-lived server is wanted
# instead of the one each test JVM starts for itself:
#   tools/stub_server.sh start [STATE_FILE]   builds the test classes, starts the server, prints the mvn flags
#   tools/stub_server.sh stop | status
# The stub classes, their class path and the TLS material are kept in $dir below (outside target/, so a
# mvn clean or a rebuild cannot change them under the running server). STATE_FILE (a JSON file; a path
# relative to the project) keeps the server's accounts and data across restarts. Ports: STUB_HTTPS_PORT
# (18443) and STUB_HTTP_PORT (18080); more JVM options (e.g. -Dstub.token.ttl=120): STUB_JAVA_OPTS.
set -e
cd "$(dirname "$0")/.."
https=${STUB_HTTPS_PORT:-18443}
http=${STUB_HTTP_PORT:-18080}
dir=/tmp/stub-server-$(id -u)-$https
flags="-Dstub.server=external -Dstub.https.port=$https -Dstub.http.port=$http -Dstub.tls.dir=$dir/tls"
running() { [ -f "$dir/pid" ] && kill -0 "$(cat "$dir/pid")" 2>/dev/null; }
case "$1" in
start)
  if running; then echo "stub server already running (pid $(cat "$dir/pid")); use: mvn test $flags"; exit 0; fi
  mkdir -p "$dir"
  mvn -B -o -q test-compile dependency:build-classpath -Dmdep.outputFile="$dir/classpath.txt" -Dstub.tls.dir="$dir/tls"
  rm -rf "$dir/classes"; mkdir -p "$dir/classes/app/renvatia"
  cp -r target/test-classes/app/renvatia/stub "$dir/classes/app/renvatia/"
  rm -f "$dir/server.log"  # the wait below must not see the last run's "ready"
  # shellcheck disable=SC2086
  nohup java $STUB_JAVA_OPTS -Dstub.keystore="$dir/tls/server.p12" -cp "$dir/classes:$(cat "$dir/classpath.txt")" \
    app.renvatia.stub.StubServer "$https" "$http" ${2:+"$2"} > "$dir/server.log" 2>&1 &
  echo $! > "$dir/pid"
  i=0
  until grep -q "stub server ready" "$dir/server.log" 2>/dev/null; do
    i=$((i + 1))
    if [ $i -gt 60 ] || ! running; then cat "$dir/server.log"; echo "stub server did not start" >&2; exit 1; fi
    sleep 0.5
  done
  echo "stub server running (pid $(cat "$dir/pid")), log $dir/server.log"
  echo "use: mvn test $flags"
  echo " or: mvn -Prun test $flags" ;;
stop)
  if running; then kill "$(cat "$dir/pid")"; echo "stub server stopped"; else echo "stub server not running"; fi
  rm -f "$dir/pid" ;;
status)
  if running; then echo "stub server running (pid $(cat "$dir/pid")); use: mvn test $flags"; else echo "stub server not running"; exit 1; fi ;;
*)
  echo "usage: $0 start [STATE_FILE] | stop | status" >&2; exit 2 ;;
esac
