#!/bin/sh
# The start (README): the stub servers on this machine, the launcher, then the servers stop.
# update.example and monitor.example are one LogServer on 127.0.0.1:80 (the app's URLs have no
# port; binding port 80 needs root), push.example is a PushServer on 5222 (src/main/assets/push.properties);
# tools/hosts points those names at 127.0.0.1 (pom execution "launch"). Folders under target/start.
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

java -cp target/classes stubserver.LogServer 80 $S/logs $S/update > $S/http.log 2>&1 &
http=$!
rm -f $S/push.in && mkfifo $S/push.in
java -cp target/classes stubserver.PushServer 5222 $S/push < $S/push.in > $S/push.log 2>&1 &
push=$!
exec 3> $S/push.in   # the push server's input stays open until the end
# one message for the app, pushed (once a second) until the app is connected to take it
msg='{"NOTIFICATION_ID":"1","NOTIFICATION_TITLE":"Order","NOTIFICATION_MESSAGE":"paid","NOTIFICATION_APP_ID":"101","NOTIFICATION_REST":{"pt":"2"}}'
(until grep -q 'pushed to [1-9]' $S/push.log; do echo "$msg" >&3; sleep 1; done) &
pusher=$!
trap 'exec 3>&-; kill $http $push $pusher 2>/dev/null || :' EXIT
mvn -q exec:exec@launch
echo "Servers (update.example and monitor.example; push.example):"
grep -hv 'pushed to 0' $S/http.log $S/push.log | sed 's/^/  /'
