#!/usr/bin/env python3
"""The stand-in robot controller.

The robot arm's controller is a device, so it is not rebuilt: this one program, written from what the
app sends and parses, stands in for it on a test LAN. It keeps a small state of its own (name, id,
serverId, run status, occupation, interface version, access-control mode, the arm's state) and
answers from it:
  - UDP announcements every second to 239.1.1.6:8092            (udp.py)
  - HTTP/REST on 8090                                            (http_api.py; files_api.py: files
    to download and uploads; update_api.py: the app update server)
  - the backend WebSocket on 8091                                (backend.py)
  - the SDK's RPC (9012), RTDE (9013) and script (30003) channels (rpc.py, rtde.py, script.py)
Start several, one per address, for a LAN with several robots (scripts/lan.sh does).
"""
import argparse
import asyncio
import threading

import backend
import files_api
import http_api
import rpc
import rtde
import script
import udp
import update_api
from state import Robot


def parse_args(argv=None):
    p = argparse.ArgumentParser(description="Stand-in robot controller")
    p.add_argument("--ip", required=True, help="address to serve on and announce")
    p.add_argument("--name", default="Robot")
    p.add_argument("--id", default=None, help="robot id (default: from the address)")
    p.add_argument("--server-id", default=None)
    p.add_argument("--run-status", default="Stopped", help="Running, Stopped, Paused or NoController")
    p.add_argument("--interface-version", default="1.1.0", help="the app connects from 1.1 on")
    p.add_argument("--access-control", type=int, default=4, help="access-control mode code")
    p.add_argument("--occupied-by", default="", help="address of the client that occupies it")
    p.add_argument("--occupied-name", default="")
    p.add_argument("--admin-password", default="admin")
    p.add_argument("--answer", default="accept", choices=["accept", "reject", "none"],
                   help="how the occupying client answers a request for control")
    p.add_argument("--sdk-user", default="aubo")
    p.add_argument("--sdk-password", default="123456")
    p.add_argument("--files", default=None, help="folder for served and uploaded files")
    p.add_argument("--offer-apk", default=None, help="APK offered as the latest app release (update_api.py)")
    p.add_argument("--offer-version-code", type=int, default=0, help="versionCode of the offered APK")
    p.add_argument("--offer-version", default="", help="version name of the offered APK")
    p.add_argument("--offer-changelog", default="", help="changelog of the offered APK")
    return p.parse_args(argv)


async def serve_channels(robot):
    await backend.start(robot)
    await rpc.start(robot)
    await rtde.start(robot)
    await script.start(robot)
    print("robot %s up on %s" % (robot.name, robot.ip), flush=True)
    await asyncio.Event().wait()


def main(argv=None):
    robot = Robot(parse_args(argv))
    threading.Thread(target=udp.announce, args=(robot,), daemon=True).start()
    threading.Thread(target=http_api.serve, args=(robot,), daemon=True).start()
    asyncio.run(serve_channels(robot))


if __name__ == "__main__":
    main()
