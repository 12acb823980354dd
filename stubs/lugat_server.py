#!/usr/bin/env python3
"""Stand-in for the dictionary server that LugatUpdateService calls, for runs and tests on this
machine; not the real server.

It serves POST added.php, updated.php and deleted.php, each with the form parameter added_on
(absent when the device has no resources), and computes each answer from the records in
resources.json beside it:
  added.php    [[records added after added_on, oldest first, PAGE at a time], {"next": 1 or 0}]
  updated.php  [records changed (updated_on) after added_on]
  deleted.php  [records removed (deleted_on) after added_on]
Usage: python3 stubs/lugat_server.py [port]   (default 8765, on 127.0.0.1)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

PAGE = 2
RECORDS = os.path.join(os.path.dirname(os.path.abspath(__file__)), "resources.json")


def after(records, field, added_on):
    found = [r for r in records if r.get(field) and (added_on is None or r[field] > added_on)]
    return sorted(found, key=lambda r: r[field])


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = parse_qs(self.rfile.read(length).decode("utf-8"))
        added_on = form.get("added_on", [None])[0]
        with open(RECORDS, encoding="utf-8") as f:
            records = json.load(f)
        if self.path == "/added.php":
            added = after(records, "added_on", added_on)
            answer = [added[:PAGE], {"next": 1 if len(added) > PAGE else 0}]
        elif self.path == "/updated.php":
            answer = after(records, "updated_on", added_on)
        elif self.path == "/deleted.php":
            answer = after(records, "deleted_on", added_on)
        else:
            self.send_error(404)
            return
        body = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print("Lugat stand-in server on http://127.0.0.1:%d" % port, flush=True)
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
