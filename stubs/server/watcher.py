#!/usr/bin/env python3
"""Stand-in for the tmux watcher that the app expects on its SSH host, under
~/android-ssh-manager/server: it is not part of this project, so this small replacement does the part
the app reads. Started there as `python3 watcher.py [PORT]` (8765 when no port is given), it

- answers GET /health on 127.0.0.1:PORT with {"status": "ok"};
- watches its user's tmux sessions (tmux list-sessions, and each session's pane content) and keeps
  status.json as {"sessions": [{"name", "state", "last_seen", "last_action"}]}, where state is
  "active", or "idle" once a session has printed nothing for IDLE_SECONDS;
- appends one JSON line {"type": "idle", "session", "timestamp", "message"} to notifications.json
  each time a session turns idle.

The auto_respond flag file beside it is the app's to set and read.
"""
import json
import os
import subprocess
import sys
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, HTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
STATUS = os.path.join(HERE, "status.json")
NOTIFICATIONS = os.path.join(HERE, "notifications.json")
IDLE_SECONDS = float(os.environ.get("WATCHER_IDLE_SECONDS", "30"))
POLL_SECONDS = 2


def now_iso():
    return datetime.now(timezone.utc).isoformat(timespec="seconds")


def tmux(*args):
    r = subprocess.run(["tmux", *args], capture_output=True, text=True)
    return r.stdout if r.returncode == 0 else ""


def watch():
    seen = {}  # name -> {"content", "changed", "last_seen", "state"}
    while True:
        names = [n for n in tmux("list-sessions", "-F", "#{session_name}").splitlines() if n]
        sessions = []
        for name in names:
            content = tmux("capture-pane", "-p", "-t", name + ":")
            t = time.time()
            s = seen.get(name)
            if s is None or s["content"] != content:
                s = seen[name] = {"content": content, "changed": t, "last_seen": now_iso(), "state": "active"}
            state = "idle" if t - s["changed"] >= IDLE_SECONDS else "active"
            if state == "idle" and s["state"] != "idle":
                with open(NOTIFICATIONS, "a") as f:
                    f.write(json.dumps({"type": "idle", "session": name, "timestamp": now_iso(),
                                        "message": f"{name}: idle for {int(t - s['changed'])}s"}) + "\n")
            s["state"] = state
            lines = [l.strip() for l in content.splitlines() if l.strip()]
            sessions.append({"name": name, "state": state, "last_seen": s["last_seen"],
                             "last_action": lines[-1][:80] if lines else None})
        for gone in set(seen) - set(names):
            del seen[gone]
        tmp = STATUS + ".tmp"
        with open(tmp, "w") as f:
            json.dump({"sessions": sessions}, f)
        os.replace(tmp, STATUS)
        time.sleep(POLL_SECONDS)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/health":
            body, code = b'{"status": "ok"}', 200
        else:
            body, code = b'{"error": "not found"}', 404
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    threading.Thread(target=watch, daemon=True).start()
    HTTPServer(("127.0.0.1", port), Handler).serve_forever()
