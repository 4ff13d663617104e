"""The stand-in robot's HTTP/REST API on port 8090 (part of the stand-in robot, see robot.py).

Written from what the app sends and parses: its answers use the app's envelope
(data/repository/ApiResponse.kt) {"code": 200, "success": true, "message": "", "data": ...}.

Route registry, used by this module and by the modules that add routes on import
(files_api.py, update_api.py):

    from http_api import route, ok, fail

    @route("GET", "/api/some/path")          # exact path
    @route("POST", "/api/files/*")           # prefix: the path starts with "/api/files/"
    def handler(robot, req):
        return ok({"x": 1})                  # a dict: sent as JSON with status 200
        # or (status, content_type, body_bytes)
        # or (status, content_type, body_bytes, {"Header": "value", ...})

req: method, path (without the query), query ({name: first value}), headers (case-insensitive),
body (bytes), client (the asking client's address), json() (the body parsed, {} when empty).
A HEAD request runs the GET route and sends its headers only.

Here: GET /api/settings/robot-name/info and the occupation routes (/api/robot/occupy,
find-occupied-result, occupy-by-admin-password, cancel-occupied-request); the test control
POST /test/interface-version.
"""
import json
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORT = 8090

# (method, path or prefix, is_prefix, handler), in registration order; exact paths win over prefixes.
_routes = []


def route(method, path):
    def register(fn):
        prefix = path.endswith("*")
        _routes.append((method.upper(), path[:-1] if prefix else path, prefix, fn))
        return fn
    return register


def ok(data):
    """The app's success envelope around data."""
    return {"code": 200, "success": True, "message": "", "data": data}


def fail(message, code=400):
    """The app's failure envelope (sent with HTTP status 200, as the envelope carries the error)."""
    return {"code": code, "success": False, "message": message, "data": None}


class Request:
    def __init__(self, method, path, query, headers, body, client):
        self.method, self.path, self.query = method, path, query
        self.headers, self.body, self.client = headers, body, client

    def json(self):
        return json.loads(self.body.decode("utf-8")) if self.body.strip() else {}


def _find(method, path):
    for m, p, prefix, fn in _routes:
        if m == method and not prefix and p == path:
            return fn
    for m, p, prefix, fn in _routes:
        if m == method and prefix and path.startswith(p):
            return fn
    return None


def _handler_class(robot):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *args):
            print("http %s %s" % (self.client_address[0], fmt % args), flush=True)

        def _serve(self, method, send_body=True):
            url = urllib.parse.urlsplit(self.path)
            query = {k: v[0] for k, v in urllib.parse.parse_qs(url.query, keep_blank_values=True).items()}
            length = int(self.headers.get("Content-Length") or 0)
            body = self.rfile.read(length) if length else b""
            fn = _find("GET" if method == "HEAD" else method, url.path)
            headers = {}
            if fn is None:
                status, ctype, out = 404, "application/json", json.dumps(fail("no such path", 404)).encode()
            else:
                try:
                    result = fn(robot, Request(method, url.path, query, self.headers, body, self.client_address[0]))
                except Exception as e:  # the error goes back to the client in the envelope
                    print("http handler error on %s: %r" % (url.path, e), flush=True)
                    result = (500, "application/json", json.dumps(fail(str(e), 500)).encode())
                if isinstance(result, dict):
                    status, ctype, out = 200, "application/json", json.dumps(result).encode()
                else:
                    status, ctype, out = result[0], result[1], result[2]
                    if len(result) > 3:
                        headers = result[3]
            self.send_response(status)
            self.send_header("Content-Type", ctype)
            if isinstance(out, (bytes, bytearray)):
                self.send_header("Content-Length", str(len(out)))
            for k, v in headers.items():
                self.send_header(k, v)
            self.end_headers()
            if send_body:
                if isinstance(out, (bytes, bytearray)):
                    self.wfile.write(out)
                else:
                    for chunk in out:
                        self.wfile.write(chunk)

        def do_GET(self):
            self._serve("GET")

        def do_HEAD(self):
            self._serve("HEAD", send_body=False)

        def do_POST(self):
            self._serve("POST")

        def do_PUT(self):
            self._serve("PUT")

        def do_DELETE(self):
            self._serve("DELETE")

    return Handler


def serve(robot):
    server = ThreadingHTTPServer((robot.ip, PORT), _handler_class(robot))
    server.daemon_threads = True
    print("http on %s:%d" % (robot.ip, PORT), flush=True)
    server.serve_forever()


# ---- the robot's info and its occupation ----

# The access-control modes (connect/AccessControlType.kt).
CLOSE, SEND_REQUEST, USE_ADMIN_PASSWORD, SEND_REQUEST_AND_USE_ADMIN_PASSWORD, NO_SUPPORT, \
    NO_SUPPORT_AND_USE_ADMIN_PASSWORD = 1, 2, 3, 4, 5, 6

# Answers (ui/widget/AccessControlPopupView.kt). /api/robot/occupy: 1 granted, 2 request sent (uuid),
# 3 access control off, 4 the occupying client cannot answer requests.
OCCUPY_GRANTED, OCCUPY_REQUEST_SENT, OCCUPY_ACCESS_CONTROL_OFF, OCCUPY_CLIENT_CANNOT_ANSWER = 1, 2, 3, 4
# /api/robot/find-occupied-result: 0 waiting, 1 accepted, 2 rejected; -1 no such request.
FIND_WAITING, FIND_ACCEPTED, FIND_REJECTED, FIND_UNKNOWN = 0, 1, 2, -1

# How long the occupying tablet takes to answer a request for control.
ANSWER_DELAY_S = 2.0


def common_info(robot):
    """The robot's CommonInfo (connect/CommonInfo.kt) from its state."""
    with robot.lock:
        return {
            "id": robot.id,
            "interfaceVersion": robot.interface_version,
            "name": robot.name,
            "runStatus": robot.run_status,
            "status": 1 if robot.occupied_ip else 0,
            "occupiedIp": robot.occupied_ip,
            "lastRobotIndex": 0,
            "serverId": robot.server_id,
            "primaryHmiType": "",
            "serverIp": robot.ip,
            "accessControl": robot.access_control,
            "occupiedName": robot.occupied_name,
        }


def _requests(robot):
    """Pending requests for control: uuid -> {client, name, at, answer}."""
    return robot.extra.setdefault("occupy_requests", {})


def _occupy(robot, client, name):
    robot.occupied_ip = client
    robot.occupied_name = name
    print("occupied by %s (%s)" % (client, name), flush=True)


@route("GET", "/api/settings/robot-name/info")
def robot_info(robot, req):
    return ok(common_info(robot))


@route("POST", "/test/interface-version")
def set_interface_version(robot, req):
    """Test control: the interface version reported from now on ({"version"}); answers the one before."""
    with robot.lock:
        before, robot.interface_version = robot.interface_version, req.json()["version"]
    return ok({"before": before})


@route("POST", "/api/robot/occupy")
def occupy(robot, req):
    body = req.json()
    with robot.lock:
        if not robot.occupied_ip or robot.occupied_ip == req.client:
            _occupy(robot, req.client, body.get("deviceName", ""))
            return ok({"result": OCCUPY_GRANTED, "uuid": ""})
        if robot.access_control in (NO_SUPPORT, NO_SUPPORT_AND_USE_ADMIN_PASSWORD):
            return ok({"result": OCCUPY_CLIENT_CANNOT_ANSWER, "uuid": ""})
        if robot.access_control not in (SEND_REQUEST, SEND_REQUEST_AND_USE_ADMIN_PASSWORD):
            return ok({"result": OCCUPY_ACCESS_CONTROL_OFF, "uuid": ""})
        uuid = robot.new_id()
        _requests(robot)[uuid] = {"client": req.client, "name": body.get("deviceName", ""),
                                  "at": time.monotonic(), "answer": None}
        print("request for control %s from %s" % (uuid, req.client), flush=True)
        return ok({"result": OCCUPY_REQUEST_SENT, "uuid": uuid})


@route("POST", "/api/robot/find-occupied-result")
def find_occupied_result(robot, req):
    uuid = req.json().get("uuid", "")
    with robot.lock:
        pending = _requests(robot).get(uuid)
        if pending is None:
            return ok(FIND_UNKNOWN)
        # The occupying tablet answers (robot.answer) once the delay has passed; "none" never does.
        if pending["answer"] is None and time.monotonic() - pending["at"] >= ANSWER_DELAY_S:
            if robot.answer == "accept":
                pending["answer"] = FIND_ACCEPTED
                _occupy(robot, pending["client"], pending["name"])
            elif robot.answer == "reject":
                pending["answer"] = FIND_REJECTED
        if pending["answer"] is None:
            return ok(FIND_WAITING)
        del _requests(robot)[uuid]
        return ok(pending["answer"])


@route("POST", "/api/robot/occupy-by-admin-password")
def occupy_by_admin_password(robot, req):
    body = req.json()
    with robot.lock:
        if body.get("password") != robot.admin_password:
            return ok(False)
        _occupy(robot, req.client, body.get("deviceName", ""))
        return ok(True)


@route("POST", "/api/robot/cancel-occupied-request")
def cancel_occupied_request(robot, req):
    uuid = req.json().get("uuid", "")
    with robot.lock:
        return ok(_requests(robot).pop(uuid, None) is not None)
