#!/bin/bash
# Stand-in LAN for the stand-in router (stubs/StandInRouter.java); no product code. Run as root:
#   stubs/lan.sh [--no-router] command [args...]
# Makes two network namespaces, router side and PC side, joined by a veth pair (10.99.0.1 and
# 10.99.0.2), IPv6 off and multicast routed over the veth, so that SSDP and all UPnP traffic
# stay inside them. Starts the stand-in router (built by mvn package) in the router side, unless
# --no-router, runs the command in the PC side with this environment (DISPLAY too), then stops
# the router and removes both namespaces. Names end in this script's PID, so runs never collide.
set -eu
top=$(cd "$(dirname "$0")/.." && pwd)
router=yes
if [ "${1-}" = --no-router ]; then router=; shift; fi
r=upnp-router-$$ p=upnp-pc-$$ rpid=

cleanup() {
	[ -z "$rpid" ] || kill "$rpid" 2>/dev/null || true
	ip netns del "$r" 2>/dev/null || true
	ip netns del "$p" 2>/dev/null || true
}
trap cleanup EXIT
trap 'exit 143' INT TERM

ip netns add "$r"
ip netns add "$p"
ip link add "vr$$" netns "$r" type veth peer name "vp$$" netns "$p"
side() {	# namespace device address
	ip netns exec "$1" sh -c 'echo 1 > /proc/sys/net/ipv6/conf/all/disable_ipv6; echo 1 > /proc/sys/net/ipv6/conf/default/disable_ipv6'
	ip -n "$1" link set lo up
	ip -n "$1" addr add "$3/24" dev "$2"
	ip -n "$1" link set "$2" up
	ip -n "$1" route add 224.0.0.0/4 dev "$2"
}
side "$r" "vr$$" 10.99.0.1
side "$p" "vp$$" 10.99.0.2

if [ -n "$router" ]; then
	ip netns exec "$r" java -cp "$top/target/test-classes:$top/target/lib/*" StandInRouter &
	rpid=$!
fi
ip netns exec "$p" "$@"
