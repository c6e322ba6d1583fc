#!/bin/sh
# Runs the admin tool: tcruntime-admin.sh COMMAND [OPTIONS] [ARGS]
RUNTIME_DIR=$(cd "$(dirname "$0")" && pwd)
JAVA=java
[ -n "$JAVA_HOME" ] && JAVA="$JAVA_HOME/bin/java"
"$JAVA" -cp "$RUNTIME_DIR/lib/classes" com.velrerix.tcruntime.instance.internal.util.TcJavaVersionTester --minVersion 17 \
    || { echo "Java 17 or later is required"; exit 1; }
exec "$JAVA" $JAVA_OPTS -cp "$RUNTIME_DIR/lib/classes:$RUNTIME_DIR/lib/*" -Druntime.directory="$RUNTIME_DIR" \
    -Ddefault.instance.directory="$PWD" -Dtcs.version=1.0 com.velrerix.tcruntime.instance.TcRuntimeAdmin "$@"
