"""The stand-in robot's backend WebSocket on port 8091 (part of the stand-in robot, see robot.py).

Written from what the app's connect/WebSocketPingPong.kt reads and sends. Messages are JSON objects
{"type": <int>, "data": ...}:
  - on connect the backend sends the client's id (type 0, a new id per connection) and its own
    server id (type 3, the robot's serverId);
  - every HEARTBEAT_S it sends a heartbeat (type 1, data: the time in ms), which the app sends back
    unchanged;
  - any other message a client sends (the page's, through the app) is kept and passed on to the
    other connected clients; a message of any other type from the backend goes to the page.
WebSocket pings are answered by ws.py while a connection is read. A bare TCP connect that sends
nothing (the app's latency probe) is accepted and dropped by ws.py.

The stand-in's control, for tests (HTTP on 8090, through http_api's route registry):
  POST /test/backend/push      the body (text) is sent to every connected client as a message
  POST /test/backend/close     {"code": 4003, "reason": "..."}: closes every connection with the code
  GET  /test/backend/state     the connected clients, the messages received and the heartbeats echoed
"""
import asyncio
import json
import struct
import time

import ws
from http_api import fail, ok, route

PORT = 8091
HEARTBEAT_S = 2.0
CLOSE_WAIT_S = 5.0

TYPE_CLIENT_ID = 0
TYPE_HEARTBEAT = 1
TYPE_SERVER_ID = 3


class Backend:
    def __init__(self, robot, loop):
        self.robot = robot
        self.loop = loop
        self.clients = {}  # client id -> ws.WebSocket
        self.received = []  # [{"clientId", "message"}], what clients sent besides heartbeats
        self.heartbeats_sent = 0
        self.heartbeats_echoed = 0

    def _log(self, text):
        print("backend %s" % text, flush=True)

    async def handle(self, sock):
        client_id = self.robot.new_id()
        self.clients[client_id] = sock
        self._log("client %s connected from %s" % (client_id, sock.peer))
        beat = asyncio.ensure_future(self._heartbeat(sock))
        try:
            await sock.send(json.dumps({"type": TYPE_CLIENT_ID, "data": client_id}))
            await sock.send(json.dumps({"type": TYPE_SERVER_ID, "data": self.robot.server_id}))
            while True:
                text = await sock.recv_text()
                if text is None:
                    break
                if self._is_heartbeat(text):
                    self.heartbeats_echoed += 1
                    continue
                self._log("from %s: %s" % (client_id, text))
                self.received.append({"clientId": client_id, "message": text})
                for other_id, other in list(self.clients.items()):
                    if other_id != client_id:
                        try:
                            await other.send(text)
                        except ws.Closed:
                            pass
        finally:
            beat.cancel()
            self.clients.pop(client_id, None)
            self._log("client %s gone" % client_id)

    @staticmethod
    def _is_heartbeat(text):
        try:
            message = json.loads(text)
        except ValueError:
            return False
        return isinstance(message, dict) and message.get("type") == TYPE_HEARTBEAT

    async def _heartbeat(self, sock):
        try:
            while not sock.closed:
                await asyncio.sleep(HEARTBEAT_S)
                await sock.send(json.dumps({"type": TYPE_HEARTBEAT, "data": int(time.time() * 1000)}))
                self.heartbeats_sent += 1
        except ws.Closed:
            pass

    async def push(self, text):
        sent = 0
        for sock in list(self.clients.values()):
            try:
                await sock.send(text)
                sent += 1
            except ws.Closed:
                pass
        self._log("pushed to %d: %s" % (sent, text))
        return sent

    async def close_all(self, code, reason):
        socks = list(self.clients.values())
        for sock in socks:
            await self._close(sock, code, reason)
        self._log("closed %d with %d %s" % (len(socks), code, reason))
        return len(socks)

    async def _close(self, sock, code, reason):
        """The server's closing handshake: sends Close with the code and lets the connection's
        reader take the client's Close, which ends the TCP connection (the client is given
        CLOSE_WAIT_S to answer)."""
        if sock.closed:
            return
        sock.closed = True  # nothing more is sent; recv() ends the connection on the client's Close
        try:
            await sock._frame(0x8, struct.pack(">H", code) + reason.encode("utf-8"))
        except (ConnectionError, OSError):
            sock.writer.close()
            return
        self.loop.call_later(CLOSE_WAIT_S, sock.writer.close)

    def run(self, coro):
        """Runs coro on the backend's loop from another thread (the HTTP server's) and waits."""
        return asyncio.run_coroutine_threadsafe(coro, self.loop).result(5)


async def start(robot):
    backend = Backend(robot, asyncio.get_running_loop())
    robot.extra["backend"] = backend
    await ws.serve(backend.handle, robot.ip, PORT)
    print("backend websocket on %s:%d" % (robot.ip, PORT), flush=True)


def _backend(robot):
    return robot.extra.get("backend")


@route("POST", "/test/backend/push")
def push(robot, req):
    backend = _backend(robot)
    if backend is None:
        return fail("backend not started", 503)
    text = req.body.decode("utf-8")
    return ok({"sent": backend.run(backend.push(text))})


@route("POST", "/test/backend/close")
def close(robot, req):
    backend = _backend(robot)
    if backend is None:
        return fail("backend not started", 503)
    body = req.json()
    code = int(body.get("code", 1000))
    return ok({"closed": backend.run(backend.close_all(code, body.get("reason", "")))})


@route("GET", "/test/backend/state")
def state(robot, req):
    backend = _backend(robot)
    if backend is None:
        return fail("backend not started", 503)
    return ok({
        "clients": list(backend.clients.keys()),
        "received": list(backend.received),
        "heartbeatsSent": backend.heartbeats_sent,
        "heartbeatsEchoed": backend.heartbeats_echoed,
    })
