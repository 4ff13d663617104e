"""Files on the stand-in robot (part of the stand-in robot, see robot.py), on the robot's HTTP port.

Written from what the app sends and parses:
  - GET /files/<name>: a plain static file route over the robot's files folder (robot.files, option
    --files). The page hands such an address to the app's downloadFile (util/DownloadManager.kt,
    DownloadForegroundService), which reads Content-Length for its progress. The body goes out in
    chunks at the rate of the robot's link (SERVE_RATE), as a controller on the tablet's network
    serves it, so a download takes its time and reports its progress.
  - POST /api/file/upload-to-ws: multipart/form-data with the fields aimFolder and fileName and the
    file part "file" (data/repository/RobotConnectRepository.uploadToWs). The file is stored in the
    workspace under robot.files/<aimFolder>/<fileName> (so GET /files/<aimFolder>/<fileName> reads
    it back) and the answer is the new file's id in the app's envelope.
"""
import json
import mimetypes
import os
import time

from http_api import fail, ok, route

FILES_PREFIX = "/files/"
# Bytes per second the robot's link serves files at.
SERVE_RATE = 2 * 1024 * 1024
CHUNK = 64 * 1024


def _local_path(robot, rel):
    """The file under robot.files that rel names, or None when rel leaves that folder."""
    parts = [p for p in rel.replace("\\", "/").split("/") if p not in ("", ".")]
    if not parts or ".." in parts:
        return None
    return os.path.join(robot.files, *parts)


def _not_found(message):
    return 404, "application/json", json.dumps(fail(message, 404)).encode()


def _paced(path, size):
    """The file's bytes in chunks, no faster than SERVE_RATE."""
    start = time.monotonic()
    sent = 0
    with open(path, "rb") as f:
        while sent < size:
            chunk = f.read(min(CHUNK, size - sent))
            if not chunk:
                break
            yield chunk
            sent += len(chunk)
            ahead = sent / float(SERVE_RATE) - (time.monotonic() - start)
            if ahead > 0:
                time.sleep(ahead)


@route("GET", FILES_PREFIX + "*")
def get_file(robot, req):
    path = _local_path(robot, req.path[len(FILES_PREFIX):])
    if path is None or not os.path.isfile(path):
        return _not_found("no such file")
    size = os.path.getsize(path)
    ctype = mimetypes.guess_type(path)[0] or "application/octet-stream"
    print("files serve %s (%d bytes) to %s" % (path, size, req.client), flush=True)
    return 200, ctype, _paced(path, size), {"Content-Length": str(size)}


def _multipart(req):
    """{name: (filename or None, bytes)} of a multipart/form-data body."""
    ctype = req.headers.get("Content-Type") or ""
    boundary = None
    for param in ctype.split(";")[1:]:
        key, _, value = param.strip().partition("=")
        if key.lower() == "boundary":
            boundary = value.strip('"')
    if not ctype.lower().startswith("multipart/form-data") or not boundary:
        return None
    fields = {}
    delimiter = b"--" + boundary.encode("latin-1")
    for part in req.body.split(delimiter)[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        if data.endswith(b"\r\n"):
            data = data[:-2]
        name = filename = None
        for line in head.decode("utf-8", "replace").split("\r\n"):
            key, _, value = line.partition(":")
            if key.strip().lower() != "content-disposition":
                continue
            for param in value.split(";")[1:]:
                k, _, v = param.strip().partition("=")
                if k == "name":
                    name = v.strip('"')
                elif k == "filename":
                    filename = v.strip('"')
        if name is not None:
            fields[name] = (filename, data)
    return fields


@route("POST", "/api/file/upload-to-ws")
def upload_to_ws(robot, req):
    fields = _multipart(req)
    if fields is None:
        return fail("not a multipart/form-data request")
    if "file" not in fields:
        return fail("no file part")
    filename, data = fields["file"]
    folder = fields.get("aimFolder", (None, b""))[1].decode("utf-8")
    name = fields.get("fileName", (None, b""))[1].decode("utf-8") or filename or ""
    rel = folder.strip("/") + "/" + name if folder.strip("/") else name
    path = _local_path(robot, rel)
    if path is None or not name:
        return fail("bad aimFolder or fileName: %r" % rel)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)
    file_id = robot.new_id()
    with robot.lock:
        robot.extra.setdefault("uploads", {})[file_id] = rel
    print("files upload %s -> %s (%d bytes) from %s" % (file_id, path, len(data), req.client), flush=True)
    return ok(file_id)
