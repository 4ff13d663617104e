"""A small WebSocket server (RFC 6455) on asyncio, for the stand-in robot: text and binary messages,
ping/pong, close with a code. Part of the stand-in robot controller, not of the app."""
import asyncio
import base64
import hashlib
import struct

GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11"


class Closed(Exception):
    pass


class WebSocket:
    def __init__(self, reader, writer, path, headers):
        self.reader, self.writer, self.path, self.headers = reader, writer, path, headers
        self.closed = False
        self.lock = asyncio.Lock()
        self.peer = writer.get_extra_info("peername")

    async def _frame(self, opcode, payload):
        head = bytes([0x80 | opcode])
        n = len(payload)
        if n < 126:
            head += bytes([n])
        elif n < 65536:
            head += bytes([126]) + struct.pack(">H", n)
        else:
            head += bytes([127]) + struct.pack(">Q", n)
        async with self.lock:
            self.writer.write(head + payload)
            await self.writer.drain()

    async def send(self, text):
        """Sends a text message; raises Closed when the connection is gone."""
        if self.closed:
            raise Closed()
        try:
            await self._frame(0x1, text.encode("utf-8"))
        except (ConnectionError, OSError):
            self.closed = True
            raise Closed()

    async def ping(self, data=b""):
        await self._frame(0x9, data)

    async def close(self, code=1000, reason=""):
        if not self.closed:
            self.closed = True
            try:
                await self._frame(0x8, struct.pack(">H", code) + reason.encode("utf-8"))
            except (ConnectionError, OSError):
                pass
        self.writer.close()

    async def recv(self):
        """The next text (or binary) message; None once the peer closed. Pings are answered here."""
        message, opcode = b"", None
        while True:
            try:
                b1, b2 = await self.reader.readexactly(2)
                n = b2 & 0x7F
                if n == 126:
                    n = struct.unpack(">H", await self.reader.readexactly(2))[0]
                elif n == 127:
                    n = struct.unpack(">Q", await self.reader.readexactly(8))[0]
                mask = await self.reader.readexactly(4) if b2 & 0x80 else b"\0\0\0\0"
                data = bytearray(await self.reader.readexactly(n))
            except (asyncio.IncompleteReadError, ConnectionError, OSError):
                self.closed = True
                return None
            for i in range(len(data)):
                data[i] ^= mask[i % 4]
            op = b1 & 0x0F
            if op == 0x8:
                await self.close(struct.unpack(">H", data[:2])[0] if len(data) >= 2 else 1000)
                return None
            if op == 0x9:
                await self._frame(0xA, bytes(data))
                continue
            if op == 0xA:
                continue
            if op != 0x0:
                opcode = op
            message += data
            if b1 & 0x80:
                return message.decode("utf-8", "replace") if opcode == 0x1 else bytes(message)

    async def recv_text(self):
        """The next message as text (a binary one decoded as UTF-8); None once the peer closed."""
        message = await self.recv()
        return message.decode("utf-8", "replace") if isinstance(message, bytes) else message

    async def recv_text_answering_pings(self):
        """As recv_text, answering on the way the SDK channels' text pings ("__ping${key}__" gets
        "__pong${key}__"), as RTDE and script do."""
        while True:
            text = await self.recv_text()
            if text is None or "__ping${" not in text:
                return text
            await self.send(text.replace("__ping${", "__pong${"))


async def _handshake(reader, writer):
    request = await reader.readuntil(b"\r\n\r\n")
    lines = request.decode("latin-1").split("\r\n")
    path = lines[0].split(" ")[1] if len(lines[0].split(" ")) > 1 else "/"
    headers = {}
    for line in lines[1:]:
        if ":" in line:
            k, v = line.split(":", 1)
            headers[k.strip().lower()] = v.strip()
    key = headers.get("sec-websocket-key")
    if not key:
        writer.write(b"HTTP/1.1 400 Bad Request\r\nContent-Length: 0\r\n\r\n")
        await writer.drain()
        writer.close()
        return None
    accept = base64.b64encode(hashlib.sha1((key + GUID).encode()).digest()).decode()
    writer.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                  "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
    await writer.drain()
    return WebSocket(reader, writer, path, headers)


async def serve(handler, host, port):
    """Serves WebSockets on host:port; handler(ws) runs for each connection. A bare TCP connect that
    sends nothing (a latency probe) is accepted and dropped."""
    async def on_connect(reader, writer):
        try:
            ws = await asyncio.wait_for(_handshake(reader, writer), 10)
        except (asyncio.TimeoutError, asyncio.IncompleteReadError, asyncio.LimitOverrunError,
                ConnectionError, OSError):
            writer.close()
            return
        if ws is None:
            return
        try:
            await handler(ws)
        except Closed:
            pass
        finally:
            if not ws.closed:
                await ws.close()
    return await asyncio.start_server(on_connect, host, port)
