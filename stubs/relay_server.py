#!/usr/bin/env python3
"""Stand-in for the WiFi Cam relay server (the machine RelayClient and TalkEngine talk to).

Usage: python3 stubs/relay_server.py --host 127.0.0.1 --port 8090 --stream-port 8554 --token SECRET

HTTP on host:port; every /api/v1 call needs "Authorization: Bearer SECRET" (else 401):
  GET  /api/v1/health                      -> {"status": "ok", "version": ..., "shares": n}
  GET  /api/v1/cameras/<id>/stream?type=.. -> {"url": "rtsp://host:stream-port/live/<id>/<type>"}
  POST /api/v1/shares {cameraId, ttlMinutes} -> {"url": "http://host:port/s/<key>", "expiresAt": ms}
  POST /api/v1/talk/<id> (chunked or sized) -> counts the bytes and logs "talk <id>: N bytes"
  GET  /s/<key> (no token)                 -> the shared camera while valid, 410 once expired
On host:stream-port it listens on TCP as the relay's RTSP side: OPTIONS gets 200, anything else 404
(this stand-in relays no video). Stops on SIGTERM.
"""
import argparse, json, secrets, signal, socketserver, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs, quote, unquote

ap = argparse.ArgumentParser()
ap.add_argument("--host", default="127.0.0.1")
ap.add_argument("--port", type=int, required=True)
ap.add_argument("--stream-port", type=int, required=True)
ap.add_argument("--token", required=True)
args = ap.parse_args()
shares = {}  # key -> (cameraId, expiresAt ms)


def log(msg):
    print(msg, flush=True)


class Api(BaseHTTPRequestHandler):
    def send_json(self, code, obj):
        data = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def chunks(self):
        """Yields the request body, de-chunking Transfer-Encoding: chunked."""
        if "chunked" in self.headers.get("Transfer-Encoding", "").lower():
            while True:
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    while self.rfile.readline() not in (b"\r\n", b"\n", b""):
                        pass
                    return
                yield self.rfile.read(size)
                self.rfile.readline()
        else:
            yield self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def authorized(self):
        if self.headers.get("Authorization") == "Bearer " + args.token:
            return True
        self.send_json(401, {"error": "token invalid"})
        return False

    def do_GET(self):
        u = urlparse(self.path)
        parts = [unquote(p) for p in u.path.strip("/").split("/")]
        if len(parts) == 2 and parts[0] == "s":
            share = shares.get(parts[1])
            if share is None:
                return self.send_json(404, {"error": "link inexistent"})
            if time.time() * 1000 >= share[1]:
                return self.send_json(410, {"error": "link expirat"})
            return self.send_json(200, {"cameraId": share[0], "stream": stream_url(share[0], "main"), "expiresAt": share[1]})
        if not self.authorized():
            return
        if parts == ["api", "v1", "health"]:
            return self.send_json(200, {"status": "ok", "version": "relay-stub 1.0", "shares": len(shares)})
        if len(parts) == 5 and parts[:3] == ["api", "v1", "cameras"] and parts[4] == "stream":
            kind = parse_qs(u.query).get("type", ["main"])[0]
            return self.send_json(200, {"url": stream_url(parts[3], kind)})
        self.send_json(404, {"error": "necunoscut"})

    def do_POST(self):
        parts = [unquote(p) for p in urlparse(self.path).path.strip("/").split("/")]
        if not self.authorized():
            return
        if parts == ["api", "v1", "shares"]:
            try:
                req = json.loads(b"".join(self.chunks()) or b"{}")
                cam, ttl = str(req["cameraId"]), float(req["ttlMinutes"])
                assert cam and ttl > 0
            except Exception:
                return self.send_json(400, {"error": "cameraId și ttlMinutes > 0 necesare"})
            key = secrets.token_urlsafe(12)
            shares[key] = (cam, int((time.time() + ttl * 60) * 1000))
            log(f"share {cam}: {ttl:g} min -> /s/{key}")
            return self.send_json(201, {"url": f"http://{args.host}:{args.port}/s/{key}", "expiresAt": shares[key][1]})
        if len(parts) == 4 and parts[:3] == ["api", "v1", "talk"]:
            log(f"talk {parts[3]}: upload started ({self.headers.get('Content-Type')})")
            total = sum(len(c) for c in self.chunks())
            log(f"talk {parts[3]}: {total} bytes received")
            return self.send_json(200, {"bytes": total})
        self.send_json(404, {"error": "necunoscut"})


def stream_url(cam, kind):
    return f"rtsp://{args.host}:{args.stream_port}/live/{quote(cam)}/{quote(kind)}"


class Rtsp(socketserver.StreamRequestHandler):
    def handle(self):
        while True:
            lines = []
            while (line := self.rfile.readline()) not in (b"\r\n", b"\n", b""):
                lines.append(line.decode("latin-1").strip())
            if not lines:
                return
            cseq = next((l.split(":", 1)[1].strip() for l in lines if l.lower().startswith("cseq:")), "0")
            method = lines[0].split(" ")[0]
            log(f"rtsp {lines[0]}")
            status = "200 OK\r\nPublic: OPTIONS" if method == "OPTIONS" else "404 Not Found"
            self.wfile.write(f"RTSP/1.0 {status}\r\nCSeq: {cseq}\r\n\r\n".encode())


socketserver.ThreadingTCPServer.allow_reuse_address = True
socketserver.ThreadingTCPServer.daemon_threads = True
rtsp = socketserver.ThreadingTCPServer((args.host, args.stream_port), Rtsp)
api = ThreadingHTTPServer((args.host, args.port), Api)
api.daemon_threads = True
signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
threading.Thread(target=rtsp.serve_forever, daemon=True).start()
log(f"relay stand-in on http://{args.host}:{args.port}, RTSP on {args.host}:{args.stream_port}")
try:
    api.serve_forever()
finally:
    api.server_close()
    rtsp.server_close()
