#!/usr/bin/env bash
# Device and network stand-in for running the app here. Run as root; safe to run again.
# - links /system/bin/ping (the Android device's ping) to this machine's ping (iputils-ping);
# - maps the hosts that the app reaches to 127.0.0.1 in /etc/hosts;
# - starts stubs/StandInServer.java on port 80 in the background, unless port 80 already
#   answers; its output goes to $STANDIN_DIR/speedtest-standin.log and its pid to
#   $STANDIN_DIR/speedtest-standin.pid (STANDIN_DIR defaults to /tmp).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
dir=${STANDIN_DIR:-/tmp}

mkdir -p /system/bin
ln -sf "$(command -v ping)" /system/bin/ping

for host in qd.myapp.com weixin.qq.com weibo.com www.taobao.com pvp.qq.com ads.example; do
    grep -q "^127\.0\.0\.1[[:space:]]\+$host\([[:space:]]\|$\)" /etc/hosts || echo "127.0.0.1 $host" >> /etc/hosts
done

answers() { (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null; }
if ! answers; then
    nohup java "$here/StandInServer.java" > "$dir/speedtest-standin.log" 2>&1 &
    echo $! > "$dir/speedtest-standin.pid"
    for _ in $(seq 120); do answers && break; sleep 0.5; done
    answers || { cat "$dir/speedtest-standin.log" >&2; echo "stand-in server did not start" >&2; exit 1; }
fi
