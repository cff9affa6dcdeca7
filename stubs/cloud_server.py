#!/usr/bin/env python3
"""Stand-in Cloud V3 server for WiFi Cam Local (stands for the vendor's Cloud V3 backend, /api/v3).

Usage: python3 stubs/cloud_server.py HOST PORT ADMIN_EMAIL ADMIN_PASSWORD RECORDINGS_DIR

Listens on HOST:PORT (loopback only), seeded with one ADMIN account; all state is in memory.
- login checks the password and, when the user has 2FA on, a TOTP code (RFC 6238: SHA-1, 30 s,
  6 digits, one step of drift either way); the answer carries a bearer token, the email and role;
- roles ADMIN, OPERATOR, VIEWER: only ADMIN administers users, VIEWER cannot push sync or cameras;
- devices (register, list, revoke), the sync payload, cameras and rule hits are kept;
- recordings are the files of RECORDINGS_DIR named <cameraId>_<startEpochSeconds>_<durationSeconds>.<ext>,
  listed when they overlap the asked window and served for download;
- each registered camera gets a WebRTC page URL (carrying a ticket) that this server serves.
Errors answer {"error": "<Romanian text>"} with a non-2xx status. Stops cleanly on SIGTERM.
"""
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import signal
import struct
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlsplit

ROLES = ("ADMIN", "OPERATOR", "VIEWER")
LOCK = threading.Lock()
USERS = {}        # id -> user dict
TOKENS = {}       # bearer token -> user id
DEVICES = {}      # device id -> device dict
CAMERAS = {}      # camera id -> camera dict
RULE_HITS = []
TICKETS = {}      # WebRTC page ticket -> camera id
SYNC = {"payload": None, "updatedAt": ""}
REC_DIR = "."


class Fail(Exception):
    def __init__(self, status, text):
        super().__init__(text)
        self.status, self.text = status, text


def pw_hash(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 20000)


def add_user(email, password, role):
    salt = os.urandom(16)
    uid = max(USERS, default=0) + 1
    USERS[uid] = {"id": uid, "email": email, "salt": salt, "hash": pw_hash(password, salt), "role": role,
                  "enabled": True, "totp": "", "pending": ""}
    return USERS[uid]


def public(u):
    return {"id": u["id"], "email": u["email"], "role": u["role"], "enabled": u["enabled"]}


def totp(secret, at):
    key = base64.b32decode(secret + "=" * (-len(secret) % 8), casefold=True)
    digest = hmac.new(key, struct.pack(">Q", int(at // 30)), hashlib.sha1).digest()
    off = digest[-1] & 0x0F
    return "%06d" % ((struct.unpack(">I", digest[off:off + 4])[0] & 0x7FFFFFFF) % 1000000)


def totp_ok(secret, code):
    now = time.time()
    return any(hmac.compare_digest(totp(secret, now + d * 30), str(code).strip()) for d in (-1, 0, 1))


def iso(ts):
    return datetime.fromtimestamp(ts, timezone.utc).isoformat()


def parse_time(text):
    try:
        return datetime.fromisoformat(text.strip().replace("Z", "+00:00")).timestamp()
    except (ValueError, AttributeError):
        raise Fail(400, "Interval invalid.")


def recordings(camera):
    out = []
    for name in sorted(os.listdir(REC_DIR)):
        parts = os.path.splitext(name)[0].rsplit("_", 2)
        if len(parts) == 3 and parts[0] == camera and parts[1].isdigit() and parts[2].isdigit():
            out.append((int(parts[1]), int(parts[2]), os.path.join(REC_DIR, name)))
    return sorted(out)


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        try:
            data = json.loads(self.raw or b"{}")
        except ValueError:
            raise Fail(400, "JSON invalid.")
        if not isinstance(data, dict):
            raise Fail(400, "JSON invalid.")
        return data

    def user(self, *roles):
        auth = self.headers.get("Authorization", "")
        uid = TOKENS.get(auth[7:]) if auth.startswith("Bearer ") else None
        if uid is None:
            raise Fail(401, "Autentificare necesară.")
        u = USERS[uid]
        if not u["enabled"]:
            raise Fail(401, "Cont dezactivat.")
        if roles and u["role"] not in roles:
            raise Fail(403, "Rol insuficient.")
        return u

    def handle_any(self, method):
        url = urlsplit(self.path)
        path, q = url.path.rstrip("/"), {k: v[0] for k, v in parse_qs(url.query).items()}
        # Read whatever the answer, so that no unread body is taken for the next request on the connection.
        self.raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            with LOCK:
                status, answer = self.route(method, path, q)
            if isinstance(answer, tuple):
                self.send(status, answer[1], answer[0])
            else:
                self.send(status, answer)
        except Fail as f:
            self.send(f.status, {"error": f.text})

    def do_GET(self):
        self.handle_any("GET")

    def do_POST(self):
        self.handle_any("POST")

    def do_PUT(self):
        self.handle_any("PUT")

    def route(self, method, path, q):
        m = re.fullmatch(r"/api/v3/devices/([^/]+)/revoke", path)
        if method == "POST" and m:
            u, dev = self.user(), DEVICES.get(unquote(m.group(1)))
            if dev is None:
                raise Fail(404, "Dispozitiv necunoscut.")
            if u["role"] != "ADMIN" and dev["owner"] != u["id"]:
                raise Fail(403, "Rol insuficient.")
            dev["enabled"] = False
            return 200, {"status": "revoked"}
        m = re.fullmatch(r"/api/v3/users/(\d+)/enabled", path)
        if method == "POST" and m:
            me, target, want = self.user("ADMIN"), USERS.get(int(m.group(1))), self.body().get("enabled")
            if target is None:
                raise Fail(404, "Utilizator necunoscut.")
            if not isinstance(want, bool):
                raise Fail(400, "Câmpul enabled lipsește.")
            if target is me and not want:
                raise Fail(400, "Nu îți poți dezactiva propriul cont.")
            target["enabled"] = want
            return 200, public(target)
        m = re.fullmatch(r"/api/v3/cameras/([^/]+)/webrtc", path)
        if method == "GET" and m:
            self.user()
            cam = unquote(m.group(1))
            if cam not in CAMERAS:
                raise Fail(404, "Cameră necunoscută.")
            ticket = secrets.token_urlsafe(16)
            TICKETS[ticket] = cam
            return 200, {"url": "http://%s/webrtc/%s?ticket=%s" % (self.headers.get("Host"), quote(cam, safe=""), ticket)}
        m = re.fullmatch(r"/webrtc/([^/]+)", path)
        if method == "GET" and m:
            cam = unquote(m.group(1))
            if TICKETS.get(q.get("ticket", "")) != cam:
                return 403, ("text/html; charset=utf-8", "<h1>Acces refuzat</h1>")
            name = CAMERAS[cam]["name"].replace("<", "&lt;")
            return 200, ("text/html; charset=utf-8",
                         "<!doctype html><html><body style='background:#000;color:#fff'><h3>%s</h3>"
                         "<video id='v' autoplay playsinline controls></video>"
                         "<script>const pc = new RTCPeerConnection(); pc.addTransceiver('video', {direction: 'recvonly'});"
                         "</script></body></html>" % name)

        key = (method, path)
        if key == ("POST", "/api/v3/auth/login"):
            b = self.body()
            email = str(b.get("email", "")).strip().lower()
            u = next((x for x in USERS.values() if x["email"].lower() == email), None)
            if u is None or not hmac.compare_digest(pw_hash(str(b.get("password", "")), u["salt"]), u["hash"]):
                raise Fail(401, "Email sau parolă greșită.")
            if not u["enabled"]:
                raise Fail(403, "Cont dezactivat.")
            if u["totp"]:
                if not str(b.get("otp", "")).strip():
                    raise Fail(401, "Cod TOTP necesar.")
                if not totp_ok(u["totp"], b.get("otp")):
                    raise Fail(401, "Cod TOTP invalid.")
            token = secrets.token_hex(24)
            TOKENS[token] = u["id"]
            return 200, {"token": token, "email": u["email"], "role": u["role"]}
        if key == ("POST", "/api/v3/devices/register"):
            u, b = self.user(), self.body()
            dev_id = str(b.get("deviceId", "")).strip()
            if not dev_id:
                raise Fail(400, "deviceId lipsește.")
            old = DEVICES.get(dev_id)
            if old and not old["enabled"]:
                raise Fail(403, "Dispozitiv revocat.")
            DEVICES[dev_id] = {"device_id": dev_id, "name": str(b.get("name", "")), "platform": str(b.get("platform", "")),
                               "last_seen": int(time.time()), "enabled": True, "owner": u["id"]}
            return 200, {"status": "registered", "device_id": dev_id}
        if key == ("GET", "/api/v3/devices"):
            u = self.user()
            return 200, [{k: d[k] for k in ("device_id", "name", "platform", "last_seen", "enabled")}
                         for d in DEVICES.values() if u["role"] == "ADMIN" or d["owner"] == u["id"]]
        if key == ("GET", "/api/v3/users"):
            self.user("ADMIN")
            return 200, [public(x) for x in USERS.values()]
        if key == ("POST", "/api/v3/users"):
            self.user("ADMIN")
            b = self.body()
            email, password, role = str(b.get("email", "")).strip(), str(b.get("password", "")), str(b.get("role", ""))
            if "@" not in email or len(password) < 6:
                raise Fail(400, "Email valid și parolă de minim 6 caractere necesare.")
            if role not in ROLES:
                raise Fail(400, "Rol invalid.")
            if any(x["email"].lower() == email.lower() for x in USERS.values()):
                raise Fail(409, "Utilizator existent.")
            return 201, public(add_user(email, password, role))
        if key == ("PUT", "/api/v3/sync"):
            self.user("ADMIN", "OPERATOR")
            SYNC["payload"], SYNC["updatedAt"] = self.body(), iso(time.time())
            return 200, {"status": "stored", "updatedAt": SYNC["updatedAt"]}
        if key == ("GET", "/api/v3/sync"):
            self.user()
            if SYNC["payload"] is None:
                raise Fail(404, "Nicio configurație în cloud.")
            return 200, SYNC["payload"]
        if key == ("POST", "/api/v3/cameras"):
            self.user("ADMIN", "OPERATOR")
            b = self.body()
            cam = str(b.get("id", "")).strip()
            if not cam:
                raise Fail(400, "id lipsește.")
            CAMERAS[cam] = {"id": cam, "name": str(b.get("name", cam)), "path": str(b.get("path", "")),
                            "location": str(b.get("location", ""))}
            return 200, {"status": "registered", "id": cam}
        if key == ("GET", "/api/v3/recordings"):
            self.user()
            start, end = parse_time(q.get("start", "")), parse_time(q.get("end", ""))
            return 200, [{"start": iso(s), "duration": d} for s, d, _ in recordings(q.get("camera", ""))
                         if s < end and s + d > start]
        if key == ("GET", "/api/v3/recordings/download"):
            self.user()
            start = parse_time(q.get("start", ""))
            try:
                end = start + int(q.get("duration", "60"))
            except ValueError:
                raise Fail(400, "Durată invalidă.")
            hit = next((f for s, d, f in recordings(q.get("camera", "")) if s < end and s + d > start), None)
            if hit is None:
                raise Fail(404, "Nicio înregistrare în interval.")
            with open(hit, "rb") as fh:
                return 200, ("video/mp4", fh.read())
        if key == ("POST", "/api/v3/rule-hits"):
            self.user()
            b = self.body()
            if not str(b.get("rule", "")).strip():
                raise Fail(400, "rule lipsește.")
            RULE_HITS.append(b)
            print("RULE_HIT %s • %s • %s" % (b.get("rule"), b.get("cameraName"), b.get("category")), flush=True)
            return 201, {"status": "recorded", "count": len(RULE_HITS)}
        if key == ("POST", "/api/v3/2fa/setup"):
            u = self.user()
            u["pending"] = base64.b32encode(os.urandom(20)).decode()
            label = quote("WiFi Cam Cloud:" + u["email"], safe="")
            return 200, {"secret": u["pending"], "otpauth": "otpauth://totp/%s?secret=%s&issuer=WiFi%%20Cam%%20Cloud"
                         "&algorithm=SHA1&digits=6&period=30" % (label, u["pending"])}
        if key == ("POST", "/api/v3/2fa/confirm"):
            u, code = self.user(), self.body().get("code", "")
            if not u["pending"]:
                raise Fail(400, "Generează mai întâi secretul 2FA.")
            if not totp_ok(u["pending"], code):
                raise Fail(400, "Cod TOTP invalid.")
            u["totp"], u["pending"] = u["pending"], ""
            return 200, {"status": "enabled"}
        if key == ("POST", "/api/v3/2fa/disable"):
            u, code = self.user(), self.body().get("code", "")
            if not u["totp"]:
                raise Fail(400, "2FA nu este activ.")
            if not totp_ok(u["totp"], code):
                raise Fail(400, "Cod TOTP invalid.")
            u["totp"] = ""
            return 200, {"status": "disabled"}
        raise Fail(404, "Rută necunoscută.")


def main():
    global REC_DIR
    if len(sys.argv) != 6:
        sys.exit("usage: cloud_server.py HOST PORT ADMIN_EMAIL ADMIN_PASSWORD RECORDINGS_DIR")
    host, port, email, password, REC_DIR = sys.argv[1], int(sys.argv[2]), sys.argv[3], sys.argv[4], sys.argv[5]
    add_user(email, password, "ADMIN")
    server = ThreadingHTTPServer((host, port), Handler)
    signal.signal(signal.SIGTERM, lambda *_: threading.Thread(target=server.shutdown).start())
    print("Cloud V3 stand-in on http://%s:%d (admin %s, recordings %s)" % (host, port, email, REC_DIR), flush=True)
    server.serve_forever()
    server.server_close()


if __name__ == "__main__":
    main()
