#!/usr/bin/env bash
# The start command (README, "Start"): builds the app and its host, then runs MelromexApplication and
# MainActivity under Robolectric beside the replacement cabinet server, taking commands on stdin.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
exec java -Xmx3g --add-opens java.base/java.io=ALL-UNNAMED -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" info.melromex.host.Start "$@"
