"""The SDK's RTDE channel of the stand-in robot: a WebSocket on robot.ip:9013 as aubo_sdk/Rtde.java
speaks it.

  client -> ["set_recipe", {"to_server": false, "chanel": c, "frequency": f, "trigger": 0,
                            "segments": ["R1_actual_q", "timestamp", ...]}]
  robot  -> [c, v1, v2, ...] every 1/f seconds, one value per segment, from the arm state that
            rpc.py keeps (so an RPC set* shows here too); frequency 0 stops channel c
  client -> "__ping${key}__"   robot -> "__pong${key}__"

Per-robot topics carry the robot's prefix "R<n>_" (n counts from 1); a recipe naming a topic this
robot has no value for is refused (logged, nothing streamed). Recipes to the server (to_server true)
are taken and logged; nothing here reads input topics. Part of the stand-in robot controller, not
of the app."""
import asyncio
import json
import time

import rpc
import ws

PORT = 9013


def _zeros(arm):
    return [0.0] * arm.dof


# Topics of the robot itself (subscribed as "R1_<topic>")
ROBOT_TOPICS = {
    "actual_q": lambda arm: list(arm.joints),
    "target_q": lambda arm: list(arm.joints),
    "actual_qd": _zeros,
    "target_qd": _zeros,
    "actual_TCP_pose": lambda arm: list(arm.tcp_pose),
    "target_TCP_pose": lambda arm: list(arm.tcp_pose),
    "actual_tool_pose": lambda arm: list(arm.tcp_pose),
    "actual_TCP_speed": _zeros,
    "actual_TCP_force": _zeros,
    "actual_TCP_force_sensor": _zeros,
    "actual_current": _zeros,
    "actual_payload": lambda arm: 0.0,
    "handle_status": lambda arm: 0,
    "robot_mode": lambda arm: arm.mode,
    "safety_mode": lambda arm: arm.safety_mode,
    "target_speed_fraction": lambda arm: arm.speed_fraction,
    "speed_scaling": lambda arm: arm.speed_fraction,
    "is_simulation_enabled": lambda arm: arm.simulation,
    "standard_digital_input_bits": lambda arm: arm.bits(arm.digital_inputs),
    "standard_digital_output_bits": lambda arm: arm.bits(arm.digital_outputs),
}

# Topics of the controller (no prefix)
CONTROLLER_TOPICS = {
    "timestamp": lambda arm: round(time.time() - arm.started, 3),
    "runtime_state": lambda arm: "Stopped",
    "line_number": lambda arm: 0,
    "input_bit_registers_r0_to_63": lambda arm: arm.bits(arm.bool_inputs[:64]),
    "input_bit_registers_r64_to_127": lambda arm: arm.bits(arm.bool_inputs[64:]),
    "input_int_registers_r0": lambda arm: list(arm.int32_inputs),
    "input_double_registers_r0": lambda arm: list(arm.double_inputs),
}


def reader_of(segment):
    """The function giving a segment's value, or None when this robot has no such topic."""
    if segment in CONTROLLER_TOPICS:
        return CONTROLLER_TOPICS[segment]
    if segment.startswith("R1_"):
        return ROBOT_TOPICS.get(segment[3:])
    return None


async def stream(robot, conn, channel, readers, frequency):
    period = 1.0 / frequency
    arm = rpc.arm_of(robot)
    try:
        while not conn.closed:
            with robot.lock:
                values = [read(arm) for read in readers]
            await conn.send(json.dumps([channel] + values))
            await asyncio.sleep(period)
    except ws.Closed:
        pass


def set_recipe(robot, conn, channels, recipe):
    channel = recipe.get("chanel")
    frequency = recipe.get("frequency") or 0
    segments = recipe.get("segments") or []
    if not isinstance(channel, int):
        print("rtde: recipe without a channel: %s" % recipe, flush=True)
        return
    old = channels.pop(channel, None)
    if old:
        old.cancel()
    if recipe.get("to_server"):
        print("rtde: input recipe on channel %d taken: %s" % (channel, segments), flush=True)
        return
    if frequency <= 0 or not segments:
        print("rtde: channel %d stopped" % channel, flush=True)
        return
    readers = [reader_of(s) for s in segments]
    unknown = [s for s, r in zip(segments, readers) if r is None]
    if unknown:
        print("rtde: recipe on channel %d refused, unknown topics %s" % (channel, unknown), flush=True)
        return
    print("rtde: channel %d streams %s at %d Hz" % (channel, segments, frequency), flush=True)
    channels[channel] = asyncio.ensure_future(stream(robot, conn, channel, readers, frequency))


async def handle(robot, conn):
    channels = {}
    try:
        while True:
            text = await conn.recv_text_answering_pings()
            if text is None:
                return
            try:
                action, data = json.loads(text)
            except (ValueError, TypeError):
                print("rtde: unreadable message %r" % text[:200], flush=True)
                continue
            if action == "set_recipe" and isinstance(data, dict):
                set_recipe(robot, conn, channels, data)
            else:
                print("rtde: unknown action %r" % (action,), flush=True)
    finally:
        for task in channels.values():
            task.cancel()


async def start(robot):
    rpc.arm_of(robot)
    await ws.serve(lambda conn: handle(robot, conn), robot.ip, PORT)
