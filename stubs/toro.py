#!/usr/bin/env python3
"""Stand-in for Toro, the platform's internal API (not Toro): serves only GET /ltr/config, the LTR
feature configuration ({"entityTypes": [...]}), read anew on each request from a JSON file.

    python3 stubs/toro.py PORT FILE
"""
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class ToroHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path.split("?")[0] != "/ltr/config":
            self.send_error(404)
            return
        with open(sys.argv[2], "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), ToroHandler).serve_forever()
