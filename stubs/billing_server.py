#!/usr/bin/env python3
# Stand-in for the game's billing server, for manual runs only: it refuses every payment.
# Usage: python3 stubs/billing_server.py PORT   (listens on 127.0.0.1 only; Ctrl-C stops it)
# The game POSTs "fee=<index>&price=<yuan>" to Billing-Url + target; the answer body is the
# protocol word: PAID (the only answer the game counts as paid) or REFUSED. This one always
# answers HTTP 200 "REFUSED".
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Handler(BaseHTTPRequestHandler):
    def answer(self, body):
        data = b"REFUSED"
        self.send_response(200)
        self.send_header("Content-Type", "text/plain")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)
        print("%s %s body=%r -> REFUSED" % (self.command, self.path, body), flush=True)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        self.answer(self.rfile.read(length).decode("utf-8", "replace") if length > 0 else "")

    def do_GET(self):
        self.answer("")

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit("usage: billing_server.py PORT")
    server = HTTPServer(("127.0.0.1", int(sys.argv[1])), Handler)
    print("billing stand-in on http://127.0.0.1:%d/ (answers REFUSED)" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
