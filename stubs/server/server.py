#!/usr/bin/env python3
"""Stand-in for the program's own REST server (rest.tagtool.example, rest.tagservice.example) and
for the video site's suggestion service and thumbnails, which cannot be reached here.

It is an HTTP proxy on 127.0.0.1: the program reaches it through its own HTTPS proxy setting
("httpsProxyUrl" localhost, "httpsProxyPort" the port). It answers CONNECT for the hosts above and
speaks TLS with its own certificate, made with openssl on first start and added to the JDK's trust
store with keytool. Its answers are computed from data.json (re-read on each request, so a tester
may edit it while it runs) and from the video catalogue ../catalogue.json. What is posted is
printed and appended, one JSON object a line, to the posts file.

    python3 stubs/server/server.py [--port 8899] [--data FILE] [--posts FILE]
"""
import argparse
import json
import os
import ssl
import struct
import subprocess
import sys
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.realpath(__file__))
HOSTS = ["rest.tagtool.example", "rest.tagservice.example", "suggestqueries.google.com", "i.ytimg.com"]
ALIAS = "tagtool-stand-in"
settings_by_user = {}


def trusted_certificate():
    """Makes the certificate on first start and puts it into the JDK's trust store."""
    cert, key = os.path.join(HERE, "cert.pem"), os.path.join(HERE, "key.pem")
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-keyout", key, "-out", cert, "-subj", "/CN=" + ALIAS,
                        "-addext", "subjectAltName=" + ",".join("DNS:" + h for h in HOSTS)],
                       check=True, capture_output=True)
    java_home = os.environ.get("JAVA_HOME")
    keytool = os.path.join(java_home, "bin", "keytool") if java_home else "keytool"
    # One trust store entry for each checkout, so that several checkouts can run side by side
    store = [keytool, "-cacerts", "-storepass", "changeit", "-alias", "%s-%08x" % (ALIAS, zlib.crc32(HERE.encode()))]
    subprocess.run(store + ["-delete"], capture_output=True)
    subprocess.run(store + ["-importcert", "-noprompt", "-file", cert], check=True, capture_output=True)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    return context


def version_key(version):
    return [int(part) for part in version.split(".")]


def png(width, height, rgb):
    rows = b"".join(b"\x00" + bytes(rgb) * width for _ in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))

    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_CONNECT(self):
        host = self.path.split(":")[0]
        self.close_connection = True
        if host not in HOSTS:
            self.send_error(502, "The stand-in serves only " + ", ".join(HOSTS))
            return
        self.send_response(200, "Connection established")
        self.end_headers()
        tls = self.server.tls.wrap_socket(self.connection, server_side=True)
        Handler(tls, self.client_address, self.server)

    def answer(self, status, body, content_type="application/json; charset=UTF-8"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        host = self.headers.get("Host", "").split(":")[0]
        url = urllib.parse.urlparse(self.path)
        path = url.path
        with open(self.server.data_file, encoding="utf-8") as f:
            data = json.load(f)
        with open(os.path.join(HERE, "..", "catalogue.json"), encoding="utf-8") as f:
            catalogue = json.load(f)
        releases = {r["version"]: r for r in data["releases"]}
        if host == "rest.tagtool.example" and path == "/api/v1/release/current":
            self.answer(200, {"version": max(releases, key=version_key)})
        elif host == "rest.tagtool.example" and path.startswith("/api/v1/release/notes/"):
            release = releases.get(path.rsplit("/", 1)[1])
            if release is None:
                self.answer(404, {"error": "no such release"})
            else:
                self.answer(200, [dict(note, version=release["version"]) for note in release["notes"]])
        elif host == "rest.tagtool.example" and path.startswith("/api/v1/user/settings/"):
            self.answer(200, {"settings": settings_by_user.get(path.rsplit("/", 1)[1], {})})
        elif host == "rest.tagservice.example" and path == "/api/v1/songdownload/available":
            self.answer(200, data["songdownload"])
        elif host == "rest.tagservice.example" and path == "/api/v1/songdownload/information":
            self.answer(200, data["information"])
        elif host == "suggestqueries.google.com" and path == "/complete/search":
            text = urllib.parse.parse_qs(url.query).get("q", [""])[0]
            titles = [v["title"] for v in catalogue["videos"] if text.lower() in v["title"].lower()]
            self.answer(200, [text, titles[:10]])
        elif host == "i.ytimg.com" and path.startswith("/vi/"):
            seed = zlib.crc32(path.split("/")[2].encode())
            self.answer(200, png(160, 90, [seed & 255, seed >> 8 & 255, seed >> 16 & 255]), "image/png")
        else:
            self.answer(404, {"error": "unknown address " + host + path})

    def do_POST(self):
        host = self.headers.get("Host", "").split(":")[0]
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if host not in HOSTS[:2]:
            self.answer(404, {"error": "unknown address"})
            return
        if self.path == "/api/v1/user/settings":
            settings_by_user[str(body.get("user_id"))] = body.get("settings", {})
        line = json.dumps({"host": host, "path": self.path, "body": body})
        print("POST " + line, flush=True)
        with open(self.server.posts_file, "a", encoding="utf-8") as f:
            f.write(line + "\n")
        self.answer(200, {"status": "ok"})

    def log_message(self, format, *args):
        sys.stderr.write("stand-in: " + format % args + "\n")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8899)
    parser.add_argument("--data", default=os.path.join(HERE, "data.json"))
    parser.add_argument("--posts", default=os.path.join(HERE, "posts.jsonl"))
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    server.tls = trusted_certificate()
    server.data_file, server.posts_file = args.data, args.posts
    print("stand-in server listening on 127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
