#!/usr/bin/env python3
"""Stand-in for the two servers that this app can't reach here: the news site and the ad server.

News site: a GET is answered with the file of that path under stubs/site/ (the teams' RSS feeds,
article pages and images); a path with no file is a 404, as a dead feed would be.
Ad server (AdAgioUtils.ADAGIOSERVERURL, /adv): answers the ad page stubs/adv.html and sets a
cookie; the SDK's confirm and click calls (/confirm, /click) land here too. Each of these
requests is logged with its parameters, cookies and User-Agent.

Usage: python3 stubs/server.py [port]   (default 8080, the port the app's links name)
"""
import email.utils
import http.server
import os
import sys
import time
import urllib.parse
import uuid

ROOT = os.path.dirname(os.path.abspath(__file__))
AD_PATHS = ("/adv", "/confirm", "/click")


class Handler(http.server.SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=os.path.join(ROOT, "site"), **kwargs)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path not in AD_PATHS:
            return super().do_GET()
        cookies = self.headers.get("Cookie") or ""
        self.log_message("%s params=%s cookies=%r user-agent=%r", url.path,
                         dict(urllib.parse.parse_qsl(url.query)), cookies, self.headers.get("User-Agent"))
        body = b""
        if url.path == "/adv":
            with open(os.path.join(ROOT, "adv.html"), "rb") as f:
                body = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        if url.path == "/adv" and "adagio=" not in cookies:
            expires = email.utils.formatdate(time.time() + 365 * 86400, usegmt=True)
            self.send_header("Set-Cookie", "adagio=%s; Path=/; Expires=%s" % (uuid.uuid4().hex, expires))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = http.server.ThreadingHTTPServer(("localhost", port), Handler)
    print("stand-in news site and ad server on http://localhost:%d" % port, flush=True)
    server.serve_forever()
