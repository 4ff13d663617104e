"""The SDK's RPC channel of the stand-in robot: a WebSocket on robot.ip:9012 speaking JSON-RPC 2.0 as
aubo_sdk/Rpc.java sends it. A call {"jsonrpc":"2.0","method":m,"params":[...],"id":n} is answered by
{"jsonrpc":"2.0","id":n,"result":...} or {"jsonrpc":"2.0","id":n,"error":{"code":..,"message":..}}.

Methods: getRobotNames, getAxisNames, login [user, password] (checked against the user and password
the robot was started with), logout, then "<robot>.<Class>.<method>" for the arm's own classes and
"<Class>.<method>" for the controller's (RegisterControl, SystemInfo), answered from the arm state
below. That state is shared with the RTDE channel (rtde.py streams from it). Enum results are sent
as constant names ("Idle"). Part of the stand-in robot controller, not of the app."""
import json
import time

import ws

PORT = 9012

# JSON-RPC error codes
METHOD_NOT_FOUND = -32601
INVALID_PARAMS = -32602
PARSE_ERROR = -32700
NOT_LOGGED_IN = -32000

AUBO_OK = 0
AUBO_BAD_STATE = -1


class RpcError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code = code


class Arm:
    """The one arm of this controller, and the controller's registers. Each field is read by the
    getters below and streamed by rtde.py."""

    def __init__(self, robot):
        self.started = time.time()
        self.name = "rob1"
        self.dof = 6
        self.mode = "PowerOff"          # RobotModeType: PowerOff -> Idle (poweron) -> Running (brakes released)
        self.safety_mode = "Normal"
        self.operational_mode = "Disabled"
        self.simulation = False
        self.freedrive = False
        self.backdrive = False
        self.joints = [0.0, -0.2618, 1.7453, 0.4363, 1.5708, 0.0]
        self.tcp_pose = [-0.5520, -0.1215, 0.4315, 3.1416, 0.0, 1.5708]
        self.speed_fraction = 1.0
        self.digital_inputs = [False] * 16
        self.digital_outputs = [False] * 16
        self.bool_inputs = [False] * 128
        self.int32_inputs = [0] * 48
        self.double_inputs = [0.0] * 48
        self.version = robot.interface_version

    def version_code(self):
        parts = [int(p) for p in self.version.split(".")[:3] if p.isdigit()] + [0, 0, 0]
        return parts[0] * 10000 + parts[1] * 100 + parts[2]

    @staticmethod
    def bits(values):
        return sum(1 << i for i, v in enumerate(values) if v)


def arm_of(robot):
    """The arm state shared by the RPC and RTDE channels."""
    with robot.lock:
        if "arm" not in robot.extra:
            robot.extra["arm"] = Arm(robot)
        return robot.extra["arm"]


# ---- parameter checks -------------------------------------------------------------------------

def _type_name(v):
    if isinstance(v, bool):
        return "boolean"
    if isinstance(v, int):
        return "integer"
    if isinstance(v, float):
        return "double"
    if isinstance(v, str):
        return "string"
    if v is None:
        return "null"
    return type(v).__name__


def _params(params, *kinds):
    """Checks the count and the types of params: kinds are "int", "bool", "float" (an integer is a
    number too)."""
    if len(params) != len(kinds):
        raise RpcError(INVALID_PARAMS, "expected %d params but got %d" % (len(kinds), len(params)))
    for i, (v, k) in enumerate(zip(params, kinds)):
        ok = {"int": isinstance(v, int) and not isinstance(v, bool),
              "bool": isinstance(v, bool),
              "float": isinstance(v, (int, float)) and not isinstance(v, bool)}[k]
        if not ok:
            expected = {"int": "integer", "bool": "boolean", "float": "double"}[k]
            raise RpcError(INVALID_PARAMS, "param %d must be %s but is %s" % (i + 1, expected, _type_name(v)))
    return params


def _index(values, i, what):
    if not 0 <= i < len(values):
        raise RpcError(INVALID_PARAMS, "%s %d out of range 0..%d" % (what, i, len(values) - 1))
    return i


# ---- the arm's classes: each function takes (arm, params) ------------------------------------

def _poweron(arm, p):
    _params(p)
    if arm.mode == "PowerOff":
        arm.mode = "Idle"
    return AUBO_OK


def _poweroff(arm, p):
    _params(p)
    arm.mode = "PowerOff"
    arm.freedrive = False
    return AUBO_OK


def _release_brake(arm, p):
    _params(p)
    if arm.mode == "PowerOff":
        return AUBO_BAD_STATE
    arm.mode = "Running"
    return AUBO_OK


def _lock_brake(arm, p):
    _params(p)
    if arm.mode == "Running":
        arm.mode = "Idle"
    return AUBO_OK


def _setter(field, kind):
    def set_(arm, p):
        setattr(arm, field, _params(p, kind)[0])
        return AUBO_OK
    return set_


def _get(read):
    """A call without params answering read(arm)."""
    def get(arm, p):
        _params(p)
        return read(arm)
    return get


def _getter(field):
    return _get(lambda arm: getattr(arm, field))


def _set_operational_mode(arm, p):
    if len(p) != 1 or p[0] not in ("Disabled", "STAND_ALONE", "COOPERATIVE"):
        raise RpcError(INVALID_PARAMS, "unknown operational mode %s" % (p[:1],))
    arm.operational_mode = p[0]
    return AUBO_OK


def _set_speed_fraction(arm, p):
    fraction = _params(p, "float")[0]
    if not 0.0 <= fraction <= 1.0:
        raise RpcError(INVALID_PARAMS, "speed fraction %s out of range 0..1" % fraction)
    arm.speed_fraction = float(fraction)
    return AUBO_OK


def _get_digital_input(arm, p):
    return arm.digital_inputs[_index(arm.digital_inputs, _params(p, "int")[0], "input")]


def _get_digital_output(arm, p):
    return arm.digital_outputs[_index(arm.digital_outputs, _params(p, "int")[0], "output")]


def _set_digital_output(arm, p):
    i, v = _params(p, "int", "bool")
    arm.digital_outputs[_index(arm.digital_outputs, i, "output")] = v
    return AUBO_OK


ARM_METHODS = {
    "RobotManage.poweron": _poweron,
    "RobotManage.poweroff": _poweroff,
    "RobotManage.startup": _release_brake,
    "RobotManage.releaseRobotBrake": _release_brake,
    "RobotManage.lockRobotBrake": _lock_brake,
    "RobotManage.setSim": _setter("simulation", "bool"),
    "RobotManage.isSimulationEnabled": _getter("simulation"),
    "RobotManage.freedrive": _setter("freedrive", "bool"),
    "RobotManage.isFreedriveEnabled": _getter("freedrive"),
    "RobotManage.backdrive": _setter("backdrive", "bool"),
    "RobotManage.isBackdriveEnabled": _getter("backdrive"),
    "RobotManage.setOperationalMode": _set_operational_mode,
    "RobotManage.getOperationalMode": _getter("operational_mode"),
    "RobotState.getRobotModeType": _getter("mode"),
    "RobotState.getSafetyModeType": _getter("safety_mode"),
    "RobotState.getJointPositions": _getter("joints"),
    "RobotState.getTcpPose": _getter("tcp_pose"),
    "MotionControl.setSpeedFraction": _set_speed_fraction,
    "MotionControl.getSpeedFraction": _getter("speed_fraction"),
    "RobotConfig.getName": _getter("name"),
    "RobotConfig.getDof": _getter("dof"),
    "IoControl.getStandardDigitalInputNum": _get(lambda arm: len(arm.digital_inputs)),
    "IoControl.getStandardDigitalOutputNum": _get(lambda arm: len(arm.digital_outputs)),
    "IoControl.getStandardDigitalInput": _get_digital_input,
    "IoControl.getStandardDigitalOutput": _get_digital_output,
    "IoControl.setStandardDigitalOutput": _set_digital_output,
}


def _register_get(field, what):
    def get(arm, p):
        values = getattr(arm, field)
        return values[_index(values, _params(p, "int")[0], what)]
    return get


def _register_set(field, kind, what):
    def set_(arm, p):
        address, value = _params(p, "int", kind)
        values = getattr(arm, field)
        values[_index(values, address, what)] = float(value) if kind == "float" else value
        return AUBO_OK
    return set_


CONTROLLER_METHODS = {
    "RegisterControl.getBoolInput": _register_get("bool_inputs", "bool register"),
    "RegisterControl.setBoolInput": _register_set("bool_inputs", "bool", "bool register"),
    "RegisterControl.getInt32Input": _register_get("int32_inputs", "int32 register"),
    "RegisterControl.setInt32Input": _register_set("int32_inputs", "int", "int32 register"),
    "RegisterControl.getDoubleInput": _register_get("double_inputs", "double register"),
    "RegisterControl.setDoubleInput": _register_set("double_inputs", "float", "double register"),
    "RegisterControl.modbusGetSignalNames": _get(lambda arm: []),
    "SystemInfo.getControlSoftwareVersionCode": _get(Arm.version_code),
    "SystemInfo.getControlSoftwareFullVersion": _getter("version"),
    "SystemInfo.getInterfaceVersionCode": _get(Arm.version_code),
}


# ---- the connection ---------------------------------------------------------------------------

def call(robot, session, method, params):
    """Runs one call for a connection whose login state is session["user"]."""
    arm = arm_of(robot)
    if method == "login":
        user, password = (list(params) + [None, None])[:2]
        accepted = user == robot.sdk_user and password == robot.sdk_password
        session["user"] = user if accepted else None
        print("rpc login %s for user %r" % ("accepted" if accepted else "refused", user), flush=True)
        return accepted
    if method == "logout":
        session["user"] = None
        return True
    if method == "getRobotNames":
        return [arm.name]
    if method == "getAxisNames":
        return []
    if session["user"] is None:
        raise RpcError(NOT_LOGGED_IN, "not logged in: %s" % method)
    parts = method.split(".")
    with robot.lock:
        if len(parts) == 3 and "%s.%s" % (parts[1], parts[2]) in ARM_METHODS:
            if parts[0] != arm.name:
                raise RpcError(INVALID_PARAMS, "no robot named %s" % parts[0])
            return ARM_METHODS["%s.%s" % (parts[1], parts[2])](arm, params)
        if method in CONTROLLER_METHODS:
            return CONTROLLER_METHODS[method](arm, params)
    raise RpcError(METHOD_NOT_FOUND, "method not found: %s" % method)


async def handle(robot, conn):
    session = {"user": None}
    while True:
        text = await conn.recv()
        if text is None:
            return
        try:
            msg = json.loads(text)
            rid = msg.get("id")
            method = msg["method"]
            params = msg.get("params") or []
        except (ValueError, AttributeError, KeyError, TypeError):
            await conn.send(json.dumps({"jsonrpc": "2.0", "id": None,
                                        "error": {"code": PARSE_ERROR, "message": "cannot read the request"}}))
            continue
        try:
            reply = {"jsonrpc": "2.0", "id": rid, "result": call(robot, session, method, params)}
        except RpcError as e:
            print("rpc %s: error %s" % (method, e), flush=True)
            reply = {"jsonrpc": "2.0", "id": rid, "error": {"code": e.code, "message": str(e)}}
        await conn.send(json.dumps(reply))


async def start(robot):
    arm_of(robot)
    await ws.serve(lambda conn: handle(robot, conn), robot.ip, PORT)
