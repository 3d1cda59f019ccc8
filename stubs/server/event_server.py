#!/usr/bin/env python3
"""Stand-in for the event server and the venue server, which can't be had here.

Serves both on one port of this machine, from the JSON data file named on the command line:
login_admin, get_event_reservations, sign_out_admin and create_device of the event server, and
home/add_picture of the venue server. Changes are kept in memory while it runs.

    python3 stubs/server/event_server.py stubs/server/sample_data.json [--port 8642]
"""
import argparse
import datetime
import http.server
import json
import threading
import uuid

DATE_FORMAT = "%a %d %b %Y %H:%M:%S %z"  # the app's "EEE dd MMM yyyy HH:mm:ss Z"


def now():
    return datetime.datetime.now(datetime.timezone.utc)


class Store:
    def __init__(self, data):
        start = now()
        self.page_size = data["page_size"]
        self.users = data["users"]
        self.events = {event["id"]: event for event in data["events"]}
        self.reservations = data["reservations"]
        self.tickets = sorted(data["tickets"], key=lambda ticket: ticket["id"])
        for row in self.reservations + self.tickets:
            row["changed"] = start
        self.tokens = {}  # token -> device_uuid
        self.devices = {}  # device_uuid -> regId
        self.pictures = {}  # ticket id -> picture
        self.lock = threading.Lock()

    def login_admin(self, body, token):
        user = next((u for u in self.users if u["email"] == body.get("email")), None)
        if user is None or user["password"] != body.get("password"):
            return {"success": "0", "message": "Wrong email or password"}
        self.sign_out_admin(body, None)
        new_token = uuid.uuid4().hex
        self.tokens[new_token] = body.get("device_uuid")
        fields = ("id", "first_name", "last_name", "email", "gender", "phone_number", "birth_date", "role_id")
        return {"success": "1", "message": "Logged in", "token": new_token,
                "user": {key: user[key] for key in fields}}

    def get_event_reservations(self, body, token):
        event_id = int(body.get("event_id", 0))
        if event_id not in self.events:
            return {"success": "0", "message": "No such event"}
        last_update = body.get("last_update") or ""
        since = datetime.datetime.strptime(last_update, DATE_FORMAT) if last_update else None
        changed = lambda row: since is None or row["changed"] > since
        shown = lambda row: {key: value for key, value in row.items() if key not in ("changed", "event_id")}
        reservations = [r for r in self.reservations if r["event_id"] == event_id]
        ids = {r["id"] for r in reservations}
        tickets = [t for t in self.tickets if t["reservation_id"] in ids and changed(t)]
        offset = int(body.get("offset") or 0)
        return {"success": "1", "message": "Reservations",
                "reservations": [shown(r) for r in reservations if changed(r)],
                "tickets": [shown(t) for t in tickets[offset:offset + self.page_size]]}

    def sign_out_admin(self, body, token):
        for old in [t for t, device in self.tokens.items() if device == body.get("device_uuid")]:
            del self.tokens[old]
        return {"success": "1", "message": "Signed out"}

    def create_device(self, body, token):
        self.devices[body.get("device_uuid")] = body.get("regId")
        return {"success": "1", "message": "Device saved"}

    def add_picture(self, body, token):
        ticket = next((t for t in self.tickets if t["id"] == int(body.get("ticket_id", 0))), None)
        if ticket is None:
            return {"success": "0", "message": "No such ticket"}
        self.pictures[ticket["id"]] = body.get("picture")
        ticket["status"] = "Checked In"
        ticket["changed"] = now()
        return {"success": "1", "message": "Ticket checked in"}


ROUTES = {"/login_admin": (Store.login_admin, False), "/create_device": (Store.create_device, False),
          "/get_event_reservations": (Store.get_event_reservations, True),
          "/sign_out_admin": (Store.sign_out_admin, True), "/home/add_picture": (Store.add_picture, True)}


class Handler(http.server.BaseHTTPRequestHandler):
    store = None

    def do_POST(self):
        route = ROUTES.get(self.path.split("?")[0])
        if route is None:
            return self.answer(404, {"success": "0", "message": "Not found"})
        length = int(self.headers.get("Content-Length") or 0)
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.answer(400, {"success": "0", "message": "Bad JSON"})
        authorization = self.headers.get("Authorization") or ""
        token = authorization[len("Token token="):] if authorization.startswith("Token token=") else None
        with self.store.lock:
            if route[1] and token not in self.store.tokens:
                return self.answer(401, {"success": "0", "message": "Unauthorized"})
            try:
                answer = route[0](self.store, body, token)
            except (ValueError, TypeError) as error:
                return self.answer(400, {"success": "0", "message": str(error)})
        self.answer(200, answer)

    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("data")
    parser.add_argument("--port", type=int, default=8642)
    args = parser.parse_args()
    with open(args.data) as file:
        Handler.store = Store(json.load(file))
    server = http.server.ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("serving on 127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
