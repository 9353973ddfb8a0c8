#!/usr/bin/env bash
# Stand-in for the real mail relay: GreenMail standalone (com.icegreen:greenmail-standalone, from
# Maven Central), SMTP on MAIL_PORT (the port the settings name) and its HTTP API on MAIL_API_PORT,
# which shows what it received:  curl localhost:8025/api/user/<address>/messages
# Every address is accepted and nothing is delivered anywhere.
set -euo pipefail
VERSION=2.1.13
JAR="$HOME/.m2/repository/com/icegreen/greenmail-standalone/$VERSION/greenmail-standalone-$VERSION.jar"
[ -f "$JAR" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:$VERSION -Dtransitive=false
exec java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port="${MAIL_PORT:-3025}" \
  -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port="${MAIL_API_PORT:-8025}" \
  -Dgreenmail.auth.disabled -jar "$JAR"
