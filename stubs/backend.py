#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had here: a small working server, standard library only.

Serves under /api/v1 what ApiClient and UpdateChecker call: POST auth/login (accounts from a JSON file,
RFC 6238 TOTP for those with a secret), POST and DELETE live-traffic/minha-posicao (Bearer token), and
GET app/latest-version with the APK that it offers. Start: python3 stubs/backend.py --port N (see README).
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import secrets
import struct
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIX = "/api/v1/"


def totp(secret, at):
    """RFC 6238: HMAC-SHA1 over the 30 s step count, truncated to 6 digits."""
    key = base64.b32decode(secret.upper() + "=" * (-len(secret) % 8))
    mac = hmac.new(key, struct.pack(">Q", int(at // 30)), hashlib.sha1).digest()
    offset = mac[-1] & 0x0F
    return "%06d" % ((struct.unpack(">I", mac[offset:offset + 4])[0] & 0x7FFFFFFF) % 1000000)


def in_range(value, limit):
    return isinstance(value, (int, float)) and not isinstance(value, bool) and -limit <= value <= limit


class Handler(BaseHTTPRequestHandler):
    def send(self, status, body=None, content_type="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body or {}).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def invalid(self, field, message):
        self.send(422, {"errors": {field: [message]}})

    def json_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return {}
        return body if isinstance(body, dict) else {}

    def user(self):
        auth = self.headers.get("Authorization", "")
        return self.server.tokens.get(auth[len("Bearer "):]) if auth.startswith("Bearer ") else None

    def do_POST(self):
        if self.path == PREFIX + "auth/login":
            self.login()
        elif self.path == PREFIX + "live-traffic/minha-posicao":
            self.report()
        else:
            self.send(404, {"message": "Not found."})

    def do_DELETE(self):
        if self.path != PREFIX + "live-traffic/minha-posicao":
            return self.send(404, {"message": "Not found."})
        email = self.user()
        if email is None:
            return self.send(401, {"message": "Unauthenticated."})
        self.server.positions.pop(email, None)
        print("parou: %s" % email, flush=True)
        self.send(200, {"ok": True})

    def do_GET(self):
        args = self.server.args
        if self.path == PREFIX + "app/latest-version" and args.version_code is not None:
            self.send(200, {"version_name": args.version_name, "version_code": args.version_code,
                            "download_url": "http://%s%sapp/download" % (self.headers["Host"], PREFIX),
                            "notes": args.notes})
        elif self.path == PREFIX + "app/download" and args.apk:
            with open(args.apk, "rb") as apk:
                self.send(200, apk.read(), "application/vnd.android.package-archive")
        else:
            self.send(404, {"message": "Not found."})

    def login(self):
        body = self.json_body()
        email, password = str(body.get("email") or "").strip().lower(), str(body.get("password") or "")
        if not email:
            return self.invalid("email", "Informe o e-mail.")
        if not password:
            return self.invalid("password", "Informe a senha.")
        account = self.server.accounts.get(email)
        if account is None or not hmac.compare_digest(account["password"].encode(), password.encode()):
            return self.invalid("email", "E-mail ou senha incorretos.")
        secret = account.get("totp_secret")
        if secret:
            code = str(body.get("totp_code") or "")
            if not code:
                return self.send(200, {"needs_2fa": True})
            now = time.time()
            # One step either side allows for clock drift, as RFC 6238 suggests.
            if not any(hmac.compare_digest(totp(secret, now + 30 * d), code) for d in (-1, 0, 1)):
                return self.invalid("totp_code", "Código de verificação inválido.")
        token = secrets.token_hex(20)
        self.server.tokens[token] = email
        self.send(200, {"token": token, "user": {"name": account["name"]}})

    def report(self):
        email = self.user()
        if email is None:
            return self.send(401, {"message": "Unauthenticated."})
        body = self.json_body()
        if not in_range(body.get("lat"), 90):
            return self.invalid("lat", "Latitude inválida.")
        if not in_range(body.get("lon"), 180):
            return self.invalid("lon", "Longitude inválida.")
        fields = ("lat", "lon", "altitude_ft", "heading_deg", "speed_kt", "accuracy_m")
        position = {k: body[k] for k in fields if k in body}
        self.server.positions[email] = position
        print("posição %s: %s" % (email, json.dumps(position)), flush=True)
        self.send(200, {"ok": True})


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--accounts", default=os.path.join(os.path.dirname(__file__), "accounts.json"))
    parser.add_argument("--version-code", type=int)
    parser.add_argument("--version-name", default="")
    parser.add_argument("--notes")
    parser.add_argument("--apk")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    with open(args.accounts) as f:
        server.accounts = {a["email"].lower(): a for a in json.load(f)}
    server.args, server.tokens, server.positions = args, {}, {}
    print("backend on http://127.0.0.1:%d/api/v1" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
