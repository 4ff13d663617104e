"""The SDK's script channel of the stand-in robot: a WebSocket on robot.ip:30003 as
aubo_sdk/Script.java speaks it.

  client -> "__ping${token}__"                 robot -> "__pong${token}__"
  client -> a script, ended by "\\r\\n\\r\\n"
  robot  -> {"event": "updateVariable", "name": n, "value": v}   for each assignment it reads
            {"event": "error", "line": i, "message": text}       for the first line it cannot read;
                                                                  the script stops there

The stand-in reads only assignments ("x = 1", "local name = 'a'", "y = x * 2 + 1", "p = {1, 2}")
of literals (numbers, strings, true/false/nil, tables as lists) and of variables set before on the
same connection, with + - * / % ^ and unary minus/not; "--" comment lines and blank lines are
skipped. Any other line is an error. Part of the stand-in robot controller, not of the app."""
import ast
import json
import operator
import re

import ws

PORT = 30003
FRAME_END = "\r\n\r\n"

ASSIGNMENT = re.compile(r"^(?:local\s+)?([A-Za-z_]\w*)\s*=(?!=)\s*(.+?)\s*;?$")

BINARY = {ast.Add: operator.add, ast.Sub: operator.sub, ast.Mult: operator.mul,
          ast.Div: operator.truediv, ast.Mod: operator.mod, ast.Pow: operator.pow}
NAMES = {"true": True, "false": False, "nil": None}


class Unreadable(Exception):
    pass


def evaluate(expr, variables):
    """The value of a Lua-like literal expression, or Unreadable."""
    try:
        tree = ast.parse(expr.replace("^", "**"), mode="eval")
    except SyntaxError:
        raise Unreadable("cannot read expression: %s" % expr)

    def value(node):
        if isinstance(node, ast.Constant) and isinstance(node.value, (int, float, str)) \
                and not isinstance(node.value, bool):
            return node.value
        if isinstance(node, ast.Name):
            if node.id in NAMES:
                return NAMES[node.id]
            if node.id in variables:
                return variables[node.id]
            raise Unreadable("unknown variable: %s" % node.id)
        if isinstance(node, (ast.Set, ast.List, ast.Tuple)):
            return [value(e) for e in node.elts]
        if isinstance(node, ast.UnaryOp) and isinstance(node.op, ast.USub):
            return -value(node.operand)
        if isinstance(node, ast.UnaryOp) and isinstance(node.op, ast.Not):
            return not value(node.operand)
        if isinstance(node, ast.BinOp) and type(node.op) in BINARY:
            try:
                return BINARY[type(node.op)](value(node.left), value(node.right))
            except (TypeError, ZeroDivisionError, OverflowError) as e:
                raise Unreadable("cannot compute %s: %s" % (expr, e))
        raise Unreadable("cannot read expression: %s" % expr)

    return value(tree.body)


def run(script, variables):
    """The events of one script: an update for each assignment, then an error at the first line
    that is no assignment it can read."""
    events = []
    for number, line in enumerate(script.split("\n"), 1):
        line = line.strip()
        if not line or line.startswith("--"):
            continue
        match = ASSIGNMENT.match(line)
        try:
            if not match:
                raise Unreadable("cannot read: %s" % line)
            name, expr = match.groups()
            variables[name] = evaluate(expr, variables)
        except Unreadable as e:
            events.append({"event": "error", "line": number, "message": "line %d: %s" % (number, e)})
            break
        events.append({"event": "updateVariable", "name": name, "value": variables[name]})
    return events


async def handle(robot, conn):
    variables = {}
    pending = ""
    while True:
        text = await conn.recv_text_answering_pings()
        if text is None:
            return
        pending += text
        while FRAME_END in pending:
            script, pending = pending.split(FRAME_END, 1)
            print("script: %d lines received" % len(script.split("\n")), flush=True)
            for event in run(script, variables):
                await conn.send(json.dumps(event))


async def start(robot):
    await ws.serve(lambda conn: handle(robot, conn), robot.ip, PORT)
