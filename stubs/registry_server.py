#!/usr/bin/env python3
"""Stand-in for the maker's module registry: a small HTTP server on 127.0.0.1.

At start it builds the sample modules (sample_modules.py) into --data-dir and serves:
  /registry_info.json    {"version": N}
  /registry.zip          zip holding registry.json (hosts, downloads)
  /registry.json         the same registry as plain JSON
  /modules/<fil>.zip     module archives named by the registry's "url" entries
Byte ranges ("Range: bytes=N-") are answered with 206, as the resumable downloader asks.
"""

import argparse
import hashlib
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
import sample_modules  # noqa: E402

TYPES = {".json": "application/json; charset=utf-8", ".zip": "application/zip"}


class Handler(BaseHTTPRequestHandler):
    data_dir = ""

    def do_GET(self):
        self.send_file(head=False)

    def do_HEAD(self):
        self.send_file(head=True)

    def send_file(self, head):
        path = self.path.split("?", 1)[0]
        if not re.fullmatch(r"/(registry_info\.json|registry\.zip|registry\.json|modules/[A-Za-z0-9._-]+\.zip)", path):
            self.send_error(404)
            return
        file_path = os.path.join(self.data_dir, path.lstrip("/"))
        if not os.path.isfile(file_path):
            self.send_error(404)
            return
        with open(file_path, "rb") as f:
            data = f.read()
        etag = '"' + hashlib.sha1(data).hexdigest() + '"'
        start = 0
        match = re.fullmatch(r"bytes=(\d+)-", self.headers.get("Range", ""))
        if_range = self.headers.get("If-Range")
        if match and (if_range is None or if_range == etag):
            start = int(match.group(1))
            if start >= len(data):
                self.send_response(416)
                self.send_header("Content-Range", f"bytes */{len(data)}")
                self.send_header("Content-Length", "0")
                self.end_headers()
                return
            self.send_response(206)
            self.send_header("Content-Range", f"bytes {start}-{len(data) - 1}/{len(data)}")
        else:
            self.send_response(200)
        body = data[start:]
        self.send_header("Content-Type", TYPES[os.path.splitext(path)[1]])
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Accept-Ranges", "bytes")
        self.send_header("ETag", etag)
        self.end_headers()
        if not head:
            self.wfile.write(body)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in module registry server (127.0.0.1 only).")
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--data-dir", default=os.path.join(here, "build"))
    parser.add_argument("--registry-version", type=int, default=20260115, help="registry version number")
    parser.add_argument("--build-only", action="store_true", help="build the files and exit")
    args = parser.parse_args()

    base_url = f"http://127.0.0.1:{args.port}"
    registry = sample_modules.build(args.data_dir, base_url, args.registry_version)
    print(f"Built {len(registry['downloads'])} sample modules into {args.data_dir}", flush=True)
    if args.build_only:
        return
    Handler.data_dir = args.data_dir
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"Registry: {base_url}/registry.zip  info: {base_url}/registry_info.json", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
