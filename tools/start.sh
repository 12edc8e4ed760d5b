#!/bin/sh
# The start (README): the stub servers on this machine, the launcher, then the servers stop.
# monitor.example is a LogServer on 127.0.0.1:80, update.example an UpdateServer on 127.0.0.1:443 over
# HTTPS (the app's URLs have no port; binding ports below 1024 needs root), push.example is a PushServer
# on 5222 (src/main/assets/push.properties); tools/hosts points those names at 127.0.0.1 (pom execution
# "launch"). Folders under target/start.
set -eu
cd "$(dirname "$0")/.."
mvn -q test-compile
S=target/start
mkdir -p $S/update/version $S/update/bundles $S/logs $S/push
# A JS update on the update server: the shipped metadata with the next PATCH version, and its bundle.
M=src/main/assets/metadata.android.json
v=$(sed -n 's/.*"version": *"\([0-9.]*\)".*/\1/p' $M)
next=${v%.*}.$((${v##*.} + 1))
sed "s/\"version\": *\"$v\"/\"version\": \"$next\"/" $M > $S/update/version/get
{ cat src/main/assets/main.android.jsbundle; echo "// JS update $next"; } > $S/update/bundles/main.android.jsbundle

# the update server's key and certificate, made for this start; the launcher trusts that certificate alone
rm -f $S/update.p12 $S/update.pem $S/trust.p12
keytool -genkeypair -alias update -keyalg RSA -dname CN=update.example -ext SAN=dns:update.example -validity 2 \
  -storetype PKCS12 -keystore $S/update.p12 -storepass changeit 2>/dev/null
keytool -exportcert -rfc -alias update -keystore $S/update.p12 -storepass changeit -file $S/update.pem 2>/dev/null
keytool -importcert -noprompt -alias update -file $S/update.pem -storetype PKCS12 -keystore $S/trust.p12 -storepass changeit 2>/dev/null

java -cp target/classes stubserver.LogServer 80 $S/logs > $S/http.log 2>&1 &
http=$!
java -cp target/classes stubserver.UpdateServer 443 $S/update $S/update.p12 changeit > $S/https.log 2>&1 &
https=$!
rm -f $S/push.in && mkfifo $S/push.in
java -cp target/classes stubserver.PushServer 5222 $S/push < $S/push.in > $S/push.log 2>&1 &
push=$!
exec 3> $S/push.in   # the push server's input stays open until the end
# one message for the app, pushed (once a second) until the app is connected to take it
msg='{"NOTIFICATION_ID":"1","NOTIFICATION_TITLE":"Order","NOTIFICATION_MESSAGE":"paid","NOTIFICATION_APP_ID":"101","NOTIFICATION_REST":{"pt":"2"}}'
(until grep -q 'pushed to [1-9]' $S/push.log; do echo "$msg" >&3; sleep 1; done) &
pusher=$!
trap 'exec 3>&-; kill $http $https $push $pusher 2>/dev/null || :' EXIT
mvn -q exec:exec@launch -Dlaunch.trustStore=$PWD/$S/trust.p12
echo "Servers (monitor.example; update.example; push.example):"
grep -hv 'pushed to 0' $S/http.log $S/https.log $S/push.log | sed 's/^/  /'
