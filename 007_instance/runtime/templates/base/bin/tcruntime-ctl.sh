#!/bin/sh
# Controls this instance: tcruntime-ctl.sh start|run|stop|status|verbose-status
# Tomcat runs from the runtime's tomcat-<version> (conf/tomcat.version, else the latest one),
# or from the instance itself in the combined layout, with the instance as CATALINA_BASE.
CATALINA_BASE=$(cd "$(dirname "$0")/.." && pwd)
RUNTIME_DIR="${runtime.directory}"
if [ "$(cat "$CATALINA_BASE/.layout" 2>/dev/null)" = combined ]; then
    CATALINA_HOME=$CATALINA_BASE
elif [ -f "$CATALINA_BASE/conf/tomcat.version" ]; then
    CATALINA_HOME="$RUNTIME_DIR/tomcat-$(tr -d '[:space:]' < "$CATALINA_BASE/conf/tomcat.version")"
else
    CATALINA_HOME=$(ls -d "$RUNTIME_DIR"/tomcat-* | sort -V | tail -n 1)
fi
CATALINA_PID=$CATALINA_BASE/logs/tcruntime.pid
. "$CATALINA_BASE/bin/setenv.sh"
JAVA_OPTS="$JVM_OPTS $AGENT_PATHS $JAVA_AGENTS $JAVA_LIBRARY_PATH"
export CATALINA_BASE CATALINA_HOME CATALINA_PID JAVA_HOME JAVA_OPTS
PID=$(cat "$CATALINA_PID" 2>/dev/null)
running() { [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; }

case "$1" in
start)
    if running; then echo "Instance is already running as PID=$PID"; exit 1; fi
    sh "$CATALINA_HOME/bin/catalina.sh" start ;;
run)
    exec sh "$CATALINA_HOME/bin/catalina.sh" run ;;
stop)
    if ! running; then echo "Instance is not running"; exit 1; fi
    kill "$PID"
    while kill -0 "$PID" 2>/dev/null; do sleep 1; done
    rm -f "$CATALINA_PID"
    echo "Instance stopped" ;;
status|verbose-status)
    if running; then echo "Status: RUNNING as PID=$PID"; else echo "Status: NOT RUNNING"; fi
    if [ "$1" = verbose-status ]; then
        echo "CATALINA_BASE: $CATALINA_BASE"
        echo "CATALINA_HOME: $CATALINA_HOME"
        echo "JAVA_HOME: $JAVA_HOME"
    fi ;;
*)
    echo "Usage: $0 start|run|stop|status|verbose-status"
    exit 1 ;;
esac
