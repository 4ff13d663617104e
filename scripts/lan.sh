#!/bin/bash
# The private test LAN. Two network namespaces of this machine, joined by a veth pair and with no
# route anywhere else, so no packet of the app's /24 scan or multicast leaves them:
#   $LAN-app     wlan0 10.77.0.2/24   the app under Robolectric (Maven runs here)
#   $LAN-robots  eth0  10.77.0.11/24  stand-in robot A, idle; it also offers an app update, and an
#                                     SSH server (Debian's openssh-server, port 22) runs on its address
#                      10.77.0.12/24  stand-in robot B, occupied by another tablet
# ($LAN defaults to "galritra"; another name runs a second LAN beside it.) The stand-in robots are
# stubs/robot/robot.py, their logs and files in $LAN_LOGS (target/lan). Maven resolves what it needs
# before entering: for the tests it runs the test phase with the tests skipped, so that the plugins'
# run-time class paths (surefire's plexus-utils) are fetched too.
# Usage: scripts/lan.sh test [ARGS]   run the tests (mvn -B test ARGS) on the LAN
#        scripts/lan.sh start [ARGS]  start the app (mvn exec:exec@start ARGS) on the LAN
#        scripts/lan.sh run CMD...  run CMD in the app's namespace while the robots serve
set -uo pipefail
cd "$(dirname "$0")/.."
LAN=${LAN:-galritra}
APP=$LAN-app
ROB=$LAN-robots
export ROBOT_A_IP=10.77.0.11 ROBOT_B_IP=10.77.0.12 ROBOT_ADMIN_PASSWORD=admin-pass
export ROBOT_SDK_USER=aubo_studio_app ROBOT_SDK_PASSWORD=YOUR_SDK_PASSWORD
# The SSH server (Debian's openssh-server) on robot A's address, with a user made for the run.
export ROBOT_SSH_USER=${LAN,,}-ssh ROBOT_SSH_PASSWORD=ssh-pass
pids=""

cleanup() {
  [ -n "$pids" ] && kill $pids 2>/dev/null
  # What else runs in the robots' namespace (SSH sessions) ends with it.
  ip netns pids $ROB 2>/dev/null | xargs -r kill 2>/dev/null
  userdel -r -f $ROBOT_SSH_USER >/dev/null 2>&1
  ip netns del $APP 2>/dev/null
  ip netns del $ROB 2>/dev/null
  return 0
}
trap cleanup EXIT

case "${1:-}" in
  test) mvn -B -q test -DskipTests dependency:resolve-plugins \
          dependency:get -Dartifact=org.apache.maven.surefire:surefire-junit4:3.5.2 || exit 1 ;;
  start) mvn -B -q test-compile dependency:resolve-plugins || exit 1 ;;
  run) ;;
  *) echo "usage: $0 test|start|run CMD..." >&2; exit 2 ;;
esac

cleanup
ip netns add $APP && ip netns add $ROB || exit 1
ip link add wlan0 netns $APP type veth peer name eth0 netns $ROB || exit 1
ip -n $APP addr add 10.77.0.2/24 dev wlan0
ip -n $ROB addr add $ROBOT_A_IP/24 dev eth0
ip -n $ROB addr add $ROBOT_B_IP/24 dev eth0
for ns in $APP $ROB; do ip -n $ns link set lo up; done
ip -n $APP link set wlan0 up
ip -n $ROB link set eth0 up
ip -n $APP route add 224.0.0.0/4 dev wlan0
ip -n $ROB route add 224.0.0.0/4 dev eth0

logs=${LAN_LOGS:-target/lan}
mkdir -p $logs
robot() {
  ip netns exec $ROB python3 stubs/robot/robot.py --sdk-user "$ROBOT_SDK_USER" \
    --sdk-password "$ROBOT_SDK_PASSWORD" --admin-password "$ROBOT_ADMIN_PASSWORD" "$@" &
  pids="$pids $!"
}
# Robot A is also the app's update server: it offers a release newer than the app (versionCode 10000216),
# a file made for the run; robot B offers none.
head -c 4194304 /dev/urandom >$logs/update.apk
export ROBOT_UPDATE_APK=$(realpath $logs/update.apk) ROBOT_UPDATE_VERSION=1.0.0-alpha.17
robot --ip $ROBOT_A_IP --name "Robot A" --files $logs/robot-a --offer-apk $ROBOT_UPDATE_APK \
  --offer-version-code 10000217 --offer-version $ROBOT_UPDATE_VERSION --offer-changelog "Fixes for the run" \
  >$logs/robot-a.log 2>&1
robot --ip $ROBOT_B_IP --name "Robot B" --run-status Running --occupied-by 10.77.0.50 \
  --occupied-name "Tablet 2" --access-control 4 --files $logs/robot-b >$logs/robot-b.log 2>&1
useradd -m -s /bin/sh $ROBOT_SSH_USER && echo "$ROBOT_SSH_USER:$ROBOT_SSH_PASSWORD" | chpasswd || exit 1
sshd=$(realpath $logs)/sshd
mkdir -p $sshd /run/sshd
rm -f $sshd/host_key $sshd/host_key.pub
ssh-keygen -q -t ed25519 -N '' -f $sshd/host_key || exit 1
cat >$sshd/sshd_config <<EOF
ListenAddress $ROBOT_A_IP
Port 22
HostKey $sshd/host_key
PidFile none
UsePAM no
PasswordAuthentication yes
KbdInteractiveAuthentication no
AllowUsers $ROBOT_SSH_USER
EOF
ip netns exec $ROB /usr/sbin/sshd -D -e -f $sshd/sshd_config >$logs/sshd.log 2>&1 &
pids="$pids $!"
for ip_port in $ROBOT_A_IP:8090 $ROBOT_B_IP:8090 $ROBOT_A_IP:22; do
  for _ in $(seq 50); do
    ip netns exec $APP python3 -c "import socket; socket.create_connection(('${ip_port%:*}', ${ip_port#*:}), 1).close()" 2>/dev/null && break
    sleep 0.2
  done
done

case "$1" in
  test) shift; ip netns exec $APP mvn -B -o test "$@" ;;
  start) shift; ip netns exec $APP mvn -q -B -o exec:exec@start "$@" ;;
  run) shift; ip netns exec $APP "$@" ;;
esac
