"""Streaming quote service of the replacement server (see server.py).

A connection starts with "POST /stream.php3"; the client then logs feeds in ("GET /login.php3?tag"
followed by a "DATA: *user|sid|key|feed|entries" line) and out ("GET /logout.php3?tag"). Each
feed gets a snapshot of the fields it asked for, then the changes as the ticker moves the seeded
symbols, in the line protocol the client reads: "$tag", "{id~value~flags", "i", "#" heartbeat,
"+code:text" for errors.
"""
import os
import random
import socket
import sys
import threading
import time
from urllib.parse import unquote_plus

# Level 1 parameters (hex as the client sends them) -> how to compute the value from a symbol.
LEVEL1 = {
    "20": lambda s: "%.4f" % (s["last"] - s["prevClose"]),
    "21": lambda s: "%.2f" % (100 * (s["last"] - s["prevClose"]) / s["prevClose"]),
    "22": lambda s: price(s["last"]), "23": lambda s: price(s["bid"]), "24": lambda s: price(s["ask"]),
    "25": lambda s: price((s["bid"] + s["ask"]) / 2),
    "28": lambda s: price(s["open"]), "29": lambda s: price(s["high"]), "2a": lambda s: price(s["low"]),
    "30": lambda s: "%d" % s["vol"], "a0": lambda s: price(s["last"]), "a5": lambda s: "%d" % s["lastSize"],
    "a6": lambda s: "%d" % s["ts"], "aa": lambda s: "%d" % len(s["trades"]),
    "4b": lambda s: "%d" % s.get("newsCount", 0),
}
BOOK_FIELDS = ("time", "code", "size", "price")
OPEN = []       # alive flags of the streaming connections now open (/health counts them, /drop clears them)


def price(v):
    return "%.4f" % v if v < 1 else "%.2f" % v


def ticker(current_state, lock):
    """Moves every symbol's price a little each second and records the trade."""
    number = 0
    while True:
        time.sleep(1)
        state = current_state()
        with lock:
            for s in state.symbols.values():
                step = s["last"] * random.choice((-0.002, -0.001, 0.001, 0.002))
                s["last"] = max(0.0001, round(s["last"] + step, 4 if s["last"] < 1 else 2))
                s["bid"], s["ask"] = round(s["last"] * 0.999, 4), round(s["last"] * 1.001, 4)
                s["high"], s["low"] = max(s["high"], s["last"]), min(s["low"], s["last"])
                s["lastSize"] = random.choice((100, 200, 500, 1000))
                s["vol"] += s["lastSize"]
                s["ts"] = int(time.time())
                number += 1
                side = "buy" if step > 0 else "sell"
                s["trades"] = (s["trades"] + [{"num": number, "time": s["ts"], "price": s["last"],
                                               "size": s["lastSize"], "side": side}])[-200:]
            for n in state.news:
                if n["sym"] in state.symbols:
                    state.symbols[n["sym"]]["newsCount"] = len([x for x in state.news if x["sym"] == n["sym"]])


def parse_entries(body):
    """'feed|0SYM~2hex~1n~' -> (feed, [(id, symbol, hexparam)])."""
    feed, _, entries = body.partition("|")
    items, symbol, next_id = [], None, 0
    for entry in entries.split("~"):
        if not entry:
            continue
        kind, value = entry[0], entry[1:]
        if kind == "0":
            symbol = value
        elif kind == "1":
            next_id = int(value)
        elif kind == "2":
            items.append((next_id, symbol, value))
            next_id += 1
    return feed, items


def book(s, side):
    """A few orders either side of the last price, numbered stably per price step."""
    orders = []
    tick = 0.0001 if s["last"] < 1 else 0.01
    for i in range(5):
        p = s["bid"] - i * tick if side == "buy" else s["ask"] + i * tick
        orders.append({"num": (100 if side == "sell" else 0) + i + 1, "time": s["ts"] - i, "code": "MM%d" % (i + 1),
                       "size": 100 * (i + 1) + int(s["lastSize"] / 10), "price": price(p)})
    return orders


class Feed:
    def __init__(self, tag, name, items):
        self.tag, self.name, self.items = tag, name, items
        self.sent = {}          # item id -> value last sent
        self.orders = {"buy": {}, "sell": {}}
        self.trade_seen = 0

    def lines(self, state, snapshot):
        out = []
        if self.name == "quoteline":
            s = state.symbols.get(self.items[0][1]) if self.items else None
            if s:
                out += self.book_lines(s, "buy", 0) + self.book_lines(s, "sell", 5) + self.trade_lines(s)
        else:
            for item_id, symbol, param in self.items:
                s = state.symbols.get(symbol)
                if s is None or param not in LEVEL1:
                    continue
                value = LEVEL1[param](s)
                old = self.sent.get(item_id)
                if value != old:
                    flags = 4
                    if old is not None:
                        try:
                            flags = 1 if float(value) > float(old) else 2
                        except ValueError:
                            flags = 4
                    out.append("{%d~%s~%d" % (item_id, value, flags))
                    self.sent[item_id] = value
        if snapshot:
            out.append("i")
        return out

    def book_lines(self, s, side, base):
        out, now = [], {o["num"]: o for o in book(s, side)}
        known = self.orders[side]
        for num in [n for n in known if n not in now]:
            out.append("{%d~D%d" % (base + 4, num))
        for num, o in now.items():
            if num not in known:
                out += ["{%d~%s" % (base + i, o[f]) for i, f in enumerate(BOOK_FIELDS)] + ["{%d~A%d" % (base + 4, num)]
            elif known[num] != o:
                out += ["{%d~%s" % (base + 2, o["size"]), "{%d~%s" % (base + 3, o["price"]), "{%d~U%d" % (base + 4, num)]
        self.orders[side] = now
        return out

    def trade_lines(self, s):
        out = []
        for t in [t for t in s["trades"] if t["num"] > self.trade_seen][-20:]:
            out += ["{30~%d" % t["time"], "{31~%s" % price(t["price"]), "{32~%d" % t["size"],
                    "{36~%s" % price(s["bid"]), "{37~%s" % price(s["ask"]),
                    "{%d~%d" % (38 if t["side"] == "buy" else 39, t["size"]),
                    "{%d~%d" % (41 if t["side"] == "buy" else 42, t["size"]), "{44~%d" % t["num"], "{47~A"]
            self.trade_seen = t["num"]
        return out


def serve(handler, state, sessions, lock):
    """Runs one streaming connection on the handler's socket until the client closes it."""
    rfile, wfile = handler.rfile, handler.wfile
    while rfile.readline().strip():     # the rest of the POST header block
        pass
    feeds, pending, alive = {}, [], [True]
    guard = threading.Lock()

    def write(lines):
        try:
            wfile.write(("".join(l + "\n" for l in lines)).encode("ascii", "replace"))
            wfile.flush()
        except OSError:
            alive[0] = False

    def reader():
        try:
            while alive[0]:
                line = rfile.readline()
                if not line:
                    break
                line = line.decode("latin-1").strip()
                if line.startswith("GET /login.php3?") or line.startswith("GET /logout.php3?"):
                    tag = line.split("?", 1)[1].split(" ")[0].split("&")[0]
                    while rfile.readline().strip():
                        pass
                    if "/login.php3" in line:
                        data = rfile.readline().decode("latin-1").strip()
                        if os.environ.get("STUB_LOG"):
                            sys.stderr.write("stream login %s %s\n" % (tag, data[:120]))
                        with guard:
                            pending.append((tag, data))
                    else:
                        with guard:
                            feeds.pop(tag, None)
        except OSError:
            pass
        alive[0] = False

    write(["=stub", "ST"])
    threading.Thread(target=reader, daemon=True).start()
    OPEN.append(alive)
    try:
        stream(state, sessions, lock, feeds, pending, guard, alive, write)
    finally:
        OPEN.remove(alive)
        try:    # wakes the reader, so that the handler can close the connection
            handler.connection.shutdown(socket.SHUT_RDWR)
        except OSError:
            pass


def stream(state, sessions, lock, feeds, pending, guard, alive, write):
    while alive[0]:
        out = ["#"]
        with guard:
            logins, pending[:] = pending[:], []
        with lock:
            for tag, data in logins:
                user, sid, key, body = (data[len("DATA: *"):].split("|", 3) + ["", "", ""])[:4]
                session = sessions.get(unquote_plus(sid))
                if session is None or session["key"] != unquote_plus(key) or "ih_%d" % session["user"] != user:
                    out += ["$" + tag, "+6:invalid session"]
                    continue
                if session.get("closed"):
                    out += ["$" + tag, "+6:logged on elsewhere"]
                    continue
                name, items = parse_entries(body)
                feed = Feed(tag, name, items)
                feed.session = session
                with guard:
                    feeds[tag] = feed
                out += ["$" + tag] + feed.lines(state, True)
            with guard:
                current = list(feeds.values())
            for feed in current:
                if feed.session.get("closed"):
                    out += ["$" + feed.tag, "+6:logged on elsewhere"]
                    with guard:
                        feeds.pop(feed.tag, None)
                    continue
                lines = feed.lines(state, False)
                if lines:
                    out += ["$" + feed.tag] + lines
        write(out)
        time.sleep(0.5)
