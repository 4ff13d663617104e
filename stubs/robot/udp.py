"""The stand-in robot's UDP announcements (part of the stand-in robot, see robot.py).

Every second, one datagram from the robot's own address to the multicast group 239.1.1.6:8092 with
the JSON that the app's connect/DiscoveryDataParser.parseUdp reads (UDPBroadcastData):
{"commonInfo": {...CommonInfo...}, "customInfo": {"enableWeld": false}, "serverId": "..."}.
"""
import json
import socket
import time

from http_api import common_info

GROUP = "239.1.1.6"
PORT = 8092
INTERVAL_S = 1.0


def message(robot):
    info = common_info(robot)
    return json.dumps({"commonInfo": info, "customInfo": {"enableWeld": False},
                       "serverId": info["serverId"]}).encode("utf-8")


def announce(robot):
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM, socket.IPPROTO_UDP)
    # Sent from the robot's own address, so the app sees it as the sender.
    sock.bind((robot.ip, 0))
    sock.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_IF, socket.inet_aton(robot.ip))
    sock.setsockopt(socket.IPPROTO_IP, socket.IP_MULTICAST_TTL, 1)
    print("udp announcing %s to %s:%d" % (robot.ip, GROUP, PORT), flush=True)
    while True:
        try:
            sock.sendto(message(robot), (GROUP, PORT))
        except OSError as e:
            print("udp send failed: %s" % e, flush=True)
        time.sleep(INTERVAL_S)
