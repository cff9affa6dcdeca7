#!/usr/bin/env python3
"""Stand-in for an ONVIF IP camera, or with --channels N an NVR, on one loopback address.

Stands for the cameras/recorders the app talks to through OnvifClient, OnvifEventsClient,
OnvifDiscovery and SubnetScanner. Serves over HTTP (SOAP 1.2):
  /onvif/device_service   GetCapabilities
  /onvif/media_service    GetProfiles, GetStreamUri (a main and a sub profile per channel)
  /onvif/ptz_service      ContinuousMove, Stop, GetPresets, GotoPreset, SetPreset (left out with --no-ptz)
  /onvif/events_service   CreatePullPointSubscription;  /onvif/pullpoint/<id>  PullMessages
Every SOAP call must carry a WS-Security UsernameToken whose PasswordDigest
(Base64(SHA-1(nonce + created + password))) matches --user/--password, else it gets a SOAP Fault.
PTZ position (integrated from ContinuousMove velocity until Stop) and presets live in memory, per channel.
The operator triggers an event with  GET /trigger?topic=<topic>&Name=Value...  which queues a
notification on every open pull-point subscription (the request says how many got it).
Also: a WS-Discovery responder on UDP <host>:3702 answering Probes for NetworkVideoTransmitter with
ProbeMatches naming the device service, and a TCP RTSP listener on --rtsp-port (OPTIONS answered).
--channels 0 gives a device without media profiles.

Start:  python3 stubs/onvif_camera.py --host 127.0.0.5 --port 8000 --rtsp-port 8554 \
            --user admin --password secret [--channels 4] [--no-ptz]
Logs each call on stdout; stops on SIGTERM.
"""
import argparse, base64, datetime, hashlib, re, signal, socket, sys, threading, time, uuid
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qsl
from xml.sax.saxutils import escape, quoteattr

ap = argparse.ArgumentParser()
ap.add_argument("--host", default="127.0.0.1")
ap.add_argument("--port", type=int, required=True)
ap.add_argument("--rtsp-port", type=int, default=8554)
ap.add_argument("--user", default="")
ap.add_argument("--password", default="")
ap.add_argument("--channels", type=int, default=None)
ap.add_argument("--no-ptz", action="store_true")
A = ap.parse_args()
BASE = f"http://{A.host}:{A.port}"
NVR = A.channels is not None
CHANNELS = A.channels if NVR else 1
lock = threading.Condition()


def log(*a):
    print(*a, flush=True)


def now(later=0):
    return (datetime.datetime.now(datetime.timezone.utc) + datetime.timedelta(seconds=later)).strftime("%Y-%m-%dT%H:%M:%SZ")


# token -> (channel, name, stream number); "01" main, "02" sub as in /Streaming/Channels/101
PROFILES = []
for ch in range(1, CHANNELS + 1):
    for kind, num in (("Main", "01"), ("Sub", "02")):
        name = f"CH{ch} {kind}" if NVR else f"{kind}Stream"
        PROFILES.append((f"prof_{ch}_{kind.lower()}", ch, name, num))
PROFILE = {p[0]: p for p in PROFILES}
# per channel: position [x, y, z], velocity, time the move started, presets {token: (name, pos)}
PTZ = {ch: {"pos": [0.0, 0.0, 0.0], "vel": [0.0, 0.0, 0.0], "since": 0.0,
            "presets": {"1": ("Home", [0.0, 0.0, 0.0])}} for ch in range(1, CHANNELS + 1)}
SUBS = {}  # subscription id -> queued NotificationMessage xml
ENV = ('<?xml version="1.0" encoding="UTF-8"?><env:Envelope xmlns:env="http://www.w3.org/2003/05/soap-envelope" '
       'xmlns:tt="http://www.onvif.org/ver10/schema" xmlns:tds="http://www.onvif.org/ver10/device/wsdl" '
       'xmlns:trt="http://www.onvif.org/ver10/media/wsdl" xmlns:tptz="http://www.onvif.org/ver20/ptz/wsdl" '
       'xmlns:tev="http://www.onvif.org/ver10/events/wsdl" xmlns:wsnt="http://docs.oasis-open.org/wsn/b-2" '
       'xmlns:wsa="http://www.w3.org/2005/08/addressing" xmlns:ter="http://www.onvif.org/ver10/error" '
       'xmlns:tns1="http://www.onvif.org/ver10/topics"><env:Body>%s</env:Body></env:Envelope>')


class Fault(Exception):
    def __init__(self, code, sub, reason, status=400):
        super().__init__(reason)
        self.code, self.sub, self.status = code, sub, status


def local(tag):
    return tag.rsplit("}", 1)[-1]


def find(el, name):
    """First descendant (or el itself) with this local name."""
    return next((e for e in el.iter() if local(e.tag) == name), None)


def text(el, name, default=None):
    e = find(el, name)
    return e.text.strip() if e is not None and e.text else default


def check_auth(root):
    if not A.user:
        return
    tok = find(root, "UsernameToken")
    if tok is None:
        raise Fault("env:Sender", "ter:NotAuthorized", "Sender not authorized")
    nonce, created, digest = text(tok, "Nonce", ""), text(tok, "Created", ""), text(tok, "Password", "")
    want = base64.b64encode(hashlib.sha1(base64.b64decode(nonce) + created.encode() + A.password.encode()).digest()).decode()
    if text(tok, "Username") != A.user or digest != want:
        raise Fault("env:Sender", "ter:NotAuthorized", "Sender not authorized")


def profile(root):
    token = text(root, "ProfileToken")
    if token not in PROFILE:
        raise Fault("env:Sender", "ter:NoProfile", f"No such profile: {token}")
    return PROFILE[token]


def settle(st):
    """Adds the distance covered at the current velocity since the last change."""
    t = time.monotonic()
    st["pos"] = [max(-1.0, min(1.0, p + v * (t - st["since"]))) for p, v in zip(st["pos"], st["vel"])]
    st["since"] = t


def device(action, root):
    if action != "GetCapabilities":
        raise Fault("env:Receiver", "ter:ActionNotSupported", f"Action not supported: {action}", 500)
    ptz = "" if A.no_ptz else f"<tt:PTZ><tt:XAddr>{BASE}/onvif/ptz_service</tt:XAddr></tt:PTZ>"
    return (f"<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>{BASE}/onvif/device_service</tt:XAddr></tt:Device>"
            f"<tt:Events><tt:XAddr>{BASE}/onvif/events_service</tt:XAddr><tt:WSPullPointSupport>true</tt:WSPullPointSupport></tt:Events>"
            f"<tt:Media><tt:XAddr>{BASE}/onvif/media_service</tt:XAddr></tt:Media>{ptz}</tds:Capabilities></tds:GetCapabilitiesResponse>")


def media(action, root):
    if action == "GetProfiles":
        out = "".join(
            f'<trt:Profiles token="{t}" fixed="true"><tt:Name>{escape(n)}</tt:Name><tt:VideoEncoderConfiguration token="enc_{t}">'
            f'<tt:Name>enc_{t}</tt:Name><tt:Encoding>H264</tt:Encoding><tt:Resolution><tt:Width>{1920 if k == "01" else 640}</tt:Width>'
            f'<tt:Height>{1080 if k == "01" else 360}</tt:Height></tt:Resolution></tt:VideoEncoderConfiguration></trt:Profiles>'
            for t, ch, n, k in PROFILES)
        return f"<trt:GetProfilesResponse>{out}</trt:GetProfilesResponse>"
    if action == "GetStreamUri":
        if text(root, "Protocol", "RTSP") != "RTSP":
            raise Fault("env:Sender", "ter:InvalidArgVal", "Only RTSP is offered")
        _, ch, _, k = profile(root)
        uri = f"rtsp://{A.host}:{A.rtsp_port}/Streaming/Channels/{ch}{k}"
        return (f"<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>{escape(uri)}</tt:Uri><tt:InvalidAfterConnect>false</tt:InvalidAfterConnect>"
                f"<tt:InvalidAfterReboot>false</tt:InvalidAfterReboot><tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>")
    raise Fault("env:Receiver", "ter:ActionNotSupported", f"Action not supported: {action}", 500)


def ptz(action, root):
    token, ch, _, _ = profile(root)
    st = PTZ[ch]
    with lock:
        if action == "ContinuousMove":
            settle(st)
            pt, zm = find(root, "PanTilt"), find(root, "Zoom")
            st["vel"] = [float(pt.get("x", 0)) if pt is not None else 0.0, float(pt.get("y", 0)) if pt is not None else 0.0,
                         float(zm.get("x", 0)) if zm is not None else 0.0]
            log(f"PTZ ContinuousMove {token} velocity={st['vel']}")
            return "<tptz:ContinuousMoveResponse/>"
        if action == "Stop":
            settle(st)
            st["vel"] = [0.0, 0.0, 0.0]
            log(f"PTZ Stop {token} position={[round(p, 3) for p in st['pos']]}")
            return "<tptz:StopResponse/>"
        if action == "GetPresets":
            out = "".join(f'<tptz:Preset token={quoteattr(t)}><tt:Name>{escape(n)}</tt:Name><tt:PTZPosition><tt:PanTilt x="{p[0]}" y="{p[1]}"/>'
                          f'<tt:Zoom x="{p[2]}"/></tt:PTZPosition></tptz:Preset>' for t, (n, p) in st["presets"].items())
            log(f"PTZ GetPresets {token} count={len(st['presets'])}")
            return f"<tptz:GetPresetsResponse>{out}</tptz:GetPresetsResponse>"
        if action == "GotoPreset":
            pt = text(root, "PresetToken")
            if pt not in st["presets"]:
                raise Fault("env:Sender", "ter:NoEntity", f"No such preset: {pt}")
            settle(st)
            st["vel"], st["pos"] = [0.0, 0.0, 0.0], list(st["presets"][pt][1])
            log(f"PTZ GotoPreset {token} preset={pt} position={st['pos']}")
            return "<tptz:GotoPresetResponse/>"
        if action == "SetPreset":
            settle(st)
            pt = text(root, "PresetToken") or str(max([int(t) for t in st["presets"] if t.isdigit()] + [0]) + 1)
            st["presets"][pt] = (text(root, "PresetName", pt), list(st["pos"]))
            log(f"PTZ SetPreset {token} preset={pt} name={st['presets'][pt][0]} position={st['pos']}")
            return f"<tptz:SetPresetResponse><tptz:PresetToken>{escape(pt)}</tptz:PresetToken></tptz:SetPresetResponse>"
    raise Fault("env:Receiver", "ter:ActionNotSupported", f"Action not supported: {action}", 500)


def events(action, root):
    if action != "CreatePullPointSubscription":
        raise Fault("env:Receiver", "ter:ActionNotSupported", f"Action not supported: {action}", 500)
    sid = uuid.uuid4().hex[:12]
    with lock:
        SUBS[sid] = []
    log(f"EVENTS CreatePullPointSubscription id={sid}")
    return (f"<tev:CreatePullPointSubscriptionResponse><tev:SubscriptionReference><wsa:Address>{BASE}/onvif/pullpoint/{sid}</wsa:Address>"
            f"</tev:SubscriptionReference><wsnt:CurrentTime>{now()}</wsnt:CurrentTime><wsnt:TerminationTime>{now(600)}</wsnt:TerminationTime>"
            f"</tev:CreatePullPointSubscriptionResponse>")


def pull(sid, action, root):
    if action != "PullMessages":
        raise Fault("env:Receiver", "ter:ActionNotSupported", f"Action not supported: {action}", 500)
    m = re.fullmatch(r"PT(?:(\d+)M)?(?:(\d+(?:\.\d+)?)S)?", text(root, "Timeout", "PT1S"))
    wait = (int(m.group(1) or 0) * 60 + float(m.group(2) or 0)) if m else 1.0
    limit = int(text(root, "MessageLimit", "100"))
    end = time.monotonic() + wait
    with lock:
        if sid not in SUBS:
            raise Fault("env:Sender", "ter:InvalidArgVal", f"Unknown subscription {sid}")
        while not SUBS[sid] and time.monotonic() < end:
            lock.wait(end - time.monotonic())
        msgs, SUBS[sid] = SUBS[sid][:limit], SUBS[sid][limit:]
    log(f"EVENTS PullMessages id={sid} messages={len(msgs)}")
    return (f"<tev:PullMessagesResponse><tev:CurrentTime>{now()}</tev:CurrentTime><tev:TerminationTime>{now(600)}</tev:TerminationTime>"
            f"{''.join(msgs)}</tev:PullMessagesResponse>")


def trigger(query):
    q = dict(parse_qsl(query))
    topic = q.pop("topic", "tns1:RuleEngine/CellMotionDetector/Motion")
    items = "".join(f"<tt:SimpleItem Name={quoteattr(k)} Value={quoteattr(v)}/>" for k, v in q.items())
    msg = (f'<wsnt:NotificationMessage><wsnt:Topic Dialect="http://www.onvif.org/ver10/tev/topicExpression/ConcreteSet">{escape(topic)}</wsnt:Topic>'
           f'<wsnt:Message><tt:Message UtcTime="{now()}" PropertyOperation="Changed"><tt:Source><tt:SimpleItem Name="VideoSourceConfigurationToken" '
           f'Value="vsc_1"/></tt:Source><tt:Data>{items}</tt:Data></tt:Message></wsnt:Message></wsnt:NotificationMessage>')
    with lock:
        for queue in SUBS.values():
            queue.append(msg)
        lock.notify_all()
        n = len(SUBS)
    log(f"TRIGGER {topic} {q} -> {n} subscriptions")
    return f"queued to {n} subscriptions\n"


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *a):
        pass

    def reply(self, status, body, ctype="application/soap+xml; charset=utf-8"):
        data = body.encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        u = urlparse(self.path)
        if u.path == "/trigger":
            self.reply(200, trigger(u.query), "text/plain")
        else:
            self.reply(404, "not found\n", "text/plain")

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        services = {"/onvif/device_service": device, "/onvif/media_service": media, "/onvif/events_service": events}
        if not A.no_ptz:
            services["/onvif/ptz_service"] = ptz
        if path.startswith("/onvif/pullpoint/"):
            sid = path.rsplit("/", 1)[-1]
            services[path] = lambda action, root: pull(sid, action, root)
        if path not in services:
            return self.reply(404, "not found\n", "text/plain")
        try:
            try:
                root = ET.fromstring(body)
                action = local(list(find(root, "Body"))[0].tag)
            except (ET.ParseError, TypeError, IndexError):
                raise Fault("env:Sender", "ter:WellFormed", "Malformed SOAP request")
            check_auth(root)
            log(f"SOAP {path} {action}")
            self.reply(200, ENV % services[path](action, root))
        except Fault as f:
            log(f"FAULT {path} {f}")
            self.reply(f.status, ENV % (f"<env:Fault><env:Code><env:Value>{f.code}</env:Value><env:Subcode><env:Value>{f.sub}</env:Value>"
                                        f"</env:Subcode></env:Code><env:Reason><env:Text xml:lang=\"en\">{escape(str(f))}</env:Text></env:Reason></env:Fault>"))


def discovery(s):
    """WS-Discovery: answers Probes (no Types, or NetworkVideoTransmitter) sent to <host>:3702."""
    while True:
        data, addr = s.recvfrom(65535)
        try:
            root = ET.fromstring(data)
        except ET.ParseError:
            continue
        probe = find(root, "Probe")
        types = text(root, "Types", "") if probe is not None else None
        if types is None or (types and "NetworkVideoTransmitter" not in types):
            continue
        reply = ('<?xml version="1.0" encoding="UTF-8"?><e:Envelope xmlns:e="http://www.w3.org/2003/05/soap-envelope" '
                 'xmlns:w="http://schemas.xmlsoap.org/ws/2004/08/addressing" xmlns:d="http://schemas.xmlsoap.org/ws/2005/04/discovery" '
                 'xmlns:dn="http://www.onvif.org/ver10/network/wsdl"><e:Header>'
                 f'<w:MessageID>uuid:{uuid.uuid4()}</w:MessageID><w:RelatesTo>{escape(text(root, "MessageID", ""))}</w:RelatesTo>'
                 '<w:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</w:To>'
                 '<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</w:Action></e:Header><e:Body><d:ProbeMatches>'
                 f'<d:ProbeMatch><w:EndpointReference><w:Address>urn:uuid:{uuid.uuid5(uuid.NAMESPACE_URL, BASE)}</w:Address></w:EndpointReference>'
                 f'<d:Types>dn:NetworkVideoTransmitter</d:Types><d:Scopes>onvif://www.onvif.org/type/{"NVR" if NVR else "video_encoder"}</d:Scopes>'
                 f'<d:XAddrs>{BASE}/onvif/device_service</d:XAddrs><d:MetadataVersion>1</d:MetadataVersion></d:ProbeMatch>'
                 '</d:ProbeMatches></e:Body></e:Envelope>')
        s.sendto(reply.encode(), addr)
        log(f"DISCOVERY probe from {addr[0]}:{addr[1]} answered")


def rtsp_client(c):
    with c:
        buf = b""
        while True:
            data = c.recv(4096)
            if not data:
                return
            buf += data
            while b"\r\n\r\n" in buf:
                head, buf = buf.split(b"\r\n\r\n", 1)
                lines = head.decode(errors="replace").split("\r\n")
                cseq = next((l.split(":", 1)[1].strip() for l in lines if l.lower().startswith("cseq:")), "0")
                if lines[0].startswith("OPTIONS "):
                    c.sendall(f"RTSP/1.0 200 OK\r\nCSeq: {cseq}\r\nPublic: OPTIONS\r\n\r\n".encode())
                else:
                    c.sendall(f"RTSP/1.0 501 Not Implemented\r\nCSeq: {cseq}\r\n\r\n".encode())


def rtsp(s):
    """TCP listener on the RTSP port: accepts connections and answers OPTIONS."""
    while True:
        c, _ = s.accept()
        threading.Thread(target=rtsp_client, args=(c,), daemon=True).start()


def main():
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    udp = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    udp.bind((A.host, 3702))
    threading.Thread(target=discovery, args=(udp,), daemon=True).start()
    threading.Thread(target=rtsp, args=(socket.create_server((A.host, A.rtsp_port)),), daemon=True).start()
    httpd = ThreadingHTTPServer((A.host, A.port), Handler)
    httpd.daemon_threads = True
    log(f"ONVIF {'NVR' if NVR else 'camera'} on {BASE} ({len(PROFILES)} profiles, ptz={not A.no_ptz}), RTSP {A.host}:{A.rtsp_port}, WS-Discovery udp {A.host}:3702")
    try:
        httpd.serve_forever()
    finally:
        httpd.server_close()


if __name__ == "__main__":
    main()
