#!/bin/bash
# Starts DashBoard in Equinox (needs a DISPLAY: on a machine without one, xvfb-run -a dashboard.sh).
#   dashboard.sh [-app APPLICATION] [program arguments, e.g. -layout NAME]
# DASHBOARD_DATA: the instance area (state, layouts, preferences); default ~/.dashboard.
# The OSGi configuration area is a fresh temp dir each run. KEEP_WORK=1 keeps it; JAVA_OPTS adds JVM options.
# Exit code = the application's exit code.
set -euo pipefail
HERE=$(cd "$(dirname "$0")" && pwd)
APP=()
if [ "${1:-}" = "-app" ]; then APP=(-application "$2"); shift 2; fi
DATA=$(realpath -m "${DASHBOARD_DATA:-$HOME/.dashboard}")
mkdir -p "$DATA"
WORK=$(mktemp -d "${TMPDIR:-/tmp}/dashboard-run.XXXXXX")
if [ -z "${KEEP_WORK:-}" ]; then trap 'rm -rf "$WORK"' EXIT; fi
mkdir -p "$WORK/configuration"
cp "$HERE/configuration/config.ini" "$WORK/configuration/config.ini"
# antrun's echo drops the last newline of config.ini
printf '\nosgi.instance.area=file:%s/\n' "$DATA" >> "$WORK/configuration/config.ini"
LAUNCHER=$(ls "$HERE"/plugins/org.eclipse.equinox.launcher-*.jar | head -1)
FW=$(ls "$HERE"/plugins/org.eclipse.osgi-*.jar | head -1)
export NO_AT_BRIDGE=1
set +e
# osgi.framework: the launcher only finds plugins/org.eclipse.osgi_<version>.jar, not Maven's "-" names
# SessionManagerDBus.disable: no dbus-launch noise without a session bus
# walkabout.group: Walkabout asks the devices on loopback (the stand-in in stubs/); JAVA_OPTS may name another
# awt.robot.gtk=false: the touch window's screenshots read the X server; through GTK they wait on SWT's GTK thread
java -Dosgi.framework="file:$FW" -Dorg.eclipse.swt.internal.SessionManagerDBus.disable=true -Dawt.robot.gtk=false \
  -Dwalkabout.group=127.0.0.2 ${JAVA_OPTS:-} \
  -jar "$LAUNCHER" -install "$HERE" -configuration "file:$WORK/configuration/" \
  -consoleLog "${APP[@]}" "$@"
rc=$?
set -e
echo "[dashboard.sh] exit code $rc"
exit $rc
