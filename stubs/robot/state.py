"""The stand-in robot's own state, shared by its channels (see robot.py)."""
import os
import tempfile
import threading
import uuid


class Robot:
    def __init__(self, args):
        self.lock = threading.RLock()
        self.ip = args.ip
        self.name = args.name
        self.id = args.id or "robot-" + args.ip.replace(".", "-")
        self.server_id = args.server_id or "server-" + args.ip.replace(".", "-")
        self.run_status = args.run_status
        self.interface_version = args.interface_version
        self.access_control = args.access_control
        self.occupied_ip = args.occupied_by
        self.occupied_name = args.occupied_name
        self.admin_password = args.admin_password
        self.answer = args.answer
        self.sdk_user = args.sdk_user
        self.sdk_password = args.sdk_password
        self.files = args.files or tempfile.mkdtemp(prefix="robot-files-")
        os.makedirs(self.files, exist_ok=True)
        # The app release this robot offers as the update server (update_api.py); no path, none.
        self.offer_apk = args.offer_apk
        self.offer_version_code = args.offer_version_code
        self.offer_version = args.offer_version
        self.offer_changelog = args.offer_changelog
        # Each channel module keeps what else it needs on this object (see its start()).
        self.extra = {}

    def new_id(self):
        return uuid.uuid4().hex
