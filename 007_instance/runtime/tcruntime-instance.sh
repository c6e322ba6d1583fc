#!/bin/sh
# Runs the instance tool: tcruntime-instance.sh COMMAND [OPTIONS] [ARGS], or
# tcruntime-instance.sh quickstart for the interactive quickstart, which then starts the instance
# when asked to.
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
"$JAVA" $JAVA_OPTS -cp "$RUNTIME_DIR/lib/classes:$RUNTIME_DIR/lib/*" -Druntime.directory="$RUNTIME_DIR" \
    -Ddefault.instance.directory="$PWD" $MAIN "$@" || exit
# quickstart leaves <name>-install.tmp, holding the install folder, for each instance to start
[ "$MAIN" = com.velrerix.tcruntime.instance.TcQuickstartRunner ] || exit 0
for MARKER in "$PWD"/*-install.tmp; do
    [ -f "$MARKER" ] || continue
    CTL="$(cat "$MARKER")/$(basename "$MARKER" -install.tmp)/bin/tcruntime-ctl.sh"
    rm -f "$MARKER"
    [ -f "$CTL" ] && sh "$CTL" start
done
