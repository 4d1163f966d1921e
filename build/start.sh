#!/usr/bin/env bash
# The app's start (README): builds, then runs ai.mitarex.app.start.Start with the test class path
# (Robolectric is Android here). Maven gets no standard input, so every input line reaches the app.
set -euo pipefail
cd "$(dirname "$0")/.."
# Capacitor's Android sources come from npm, as the README's build command brings them.
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund </dev/null >&2
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=build/hosts \
  -Djavax.net.ssl.trustStore=target/navigation-trust.p12 -Djavax.net.ssl.trustStorePassword=navigation \
  -cp "target/test-classes:target/classes:$(cat target/start.classpath)" ai.mitarex.app.start.Start "$@"
