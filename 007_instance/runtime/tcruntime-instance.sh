#!/bin/sh
# Runs the instance tool: tcruntime-instance.sh COMMAND [OPTIONS] [ARGS], or
# tcruntime-instance.sh quickstart for the interactive quickstart.
RUNTIME_DIR=$(cd "$(dirname "$0")" && pwd)
JAVA=java
[ -n "$JAVA_HOME" ] && JAVA="$JAVA_HOME/bin/java"
MAIN=com.velrerix.tcruntime.instance.TcRuntimeInstance
if [ "$1" = quickstart ]; then
    MAIN=com.velrerix.tcruntime.instance.TcQuickstartRunner
    shift
fi
"$JAVA" -cp "$RUNTIME_DIR/lib/classes" com.velrerix.tcruntime.instance.internal.util.TcJavaVersionTester --minVersion 17 \
    || { echo "Java 17 or later is required"; exit 1; }
exec "$JAVA" $JAVA_OPTS -cp "$RUNTIME_DIR/lib/classes:$RUNTIME_DIR/lib/*" -Druntime.directory="$RUNTIME_DIR" \
    -Ddefault.instance.directory="$PWD" $MAIN "$@"
