"""The app update server (part of the stand-in robot, see robot.py), on the robot's HTTP port.

Written from what the app sends and parses: the settings screen asks
GET /api/distribution/latest?appId=<package> (data/repository/RobotConnectRepository.getLatestVersion)
and reads the envelope's data as AppUpgradeInfoData with its versionFile (APPVersionFile); its
download popup (agv_landscape/ui/widget/DownloadProcessPopupView) then fetches
GET /storage/tx/download/<versionFile.id>. The app's download domain (NetUrl.BASE_URL_DOWNLOAD,
system property galritra.download.baseUrl) points at this robot.

A robot started with --offer-apk PATH --offer-version-code N (--offer-version, --offer-changelog)
offers that file as the latest release; any other answers that there is no release (no data).
"""
import hashlib
import json
import os

from http_api import fail, ok, route

DOWNLOAD_PREFIX = "/storage/tx/download/"


def _offer(robot):
    """(path, content, file id) of the offered APK, or None."""
    path = robot.offer_apk
    if not path:
        return None
    with open(path, "rb") as f:
        content = f.read()
    return path, content, hashlib.sha1(content).hexdigest()


def _size_text(size):
    return "%.2f MB" % (size / (1024.0 * 1024.0))


@route("GET", "/api/distribution/latest")
def latest(robot, req):
    offer = _offer(robot)
    if offer is None:
        return ok(None)
    path, content, file_id = offer
    created = int(os.path.getmtime(path) * 1000)
    name = os.path.basename(path)
    app_id = req.query.get("appId", "")
    return ok({
        "appId": app_id,
        "applicationId": app_id,
        "changelog": robot.offer_changelog,
        "createTime": created,
        "id": "release-%d" % robot.offer_version_code,
        "isRelease": 1,
        "minorVersion": 0,
        "size": _size_text(len(content)),
        "version": robot.offer_version,
        "versionCode": robot.offer_version_code,
        "versionFile": {
            "alias": None,
            "arch": "all",
            "basePath": os.path.dirname(DOWNLOAD_PREFIX),
            "contentType": "application/vnd.android.package-archive",
            "createTime": created,
            "filename": name,
            "id": file_id,
            "originalFilename": name,
            "path": DOWNLOAD_PREFIX + file_id,
            "platform": "android",
            "size": len(content),
            "url": None,
            "version": robot.offer_version,
        },
    })


@route("GET", DOWNLOAD_PREFIX + "*")
def download(robot, req):
    offer = _offer(robot)
    if offer is None or req.path[len(DOWNLOAD_PREFIX):] != offer[2]:
        return 404, "application/json", json.dumps(fail("no such file", 404)).encode()
    return 200, "application/vnd.android.package-archive", offer[1]
