#!/usr/bin/env python3
"""Replacement for the app's servers (they can't be had here), on loopback.

HTTPS on 127.0.0.1:443 answers every host the app names (the hosts file in stubs/ maps them
here): the mobile web service (boards.markets.example/ws/mob.asmx/<Method>, JSON POSTs), the
p.php API (api./www./uk.markets.example), the board pages the WebViews load, avatars and charts.
The same port takes the streaming quote protocol (a connection that starts "POST /stream.php3").
Plain HTTP on 127.0.0.1:80 serves the bandwidth probe. All state is in memory, seeded from
seed.json; every answer is computed from that state and the request.

Usage: server.py CERTFILE KEYFILE
"""
import html
import json
import os
import random
import socketserver
import ssl
import struct
import sys
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse, unquote_plus

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.RLock()


class State:
    def __init__(self, seed):
        now = int(time.time())
        self.users = {}
        for u in seed["users"]:
            self.users[u["id"]] = dict(u, ignored=set(), kept=set(), favBoards={}, favPeople={}, stocks={},
                                        monitors=[], deleted={"alerts": set(), "private": set(), "public": set()})
        self.logins = {}        # checksum -> (userId, deviceToken)
        self.toplists = seed["toplists"]
        self.symbols = {}
        for s in seed["symbols"]:
            last = s["last"]
            self.symbols[s["feed"]] = dict(s, open=s["prevClose"], high=max(last, s["prevClose"]),
                                           low=min(last, s["prevClose"]), bid=round(last * 0.999, 4),
                                           ask=round(last * 1.001, 4), lastSize=100, trades=[], ts=now)
        self.groups = seed["categoryGroups"]
        self.boards = {b["boardId"]: dict(b, created=now - 86400 * (600 - b["boardId"])) for b in seed["boards"]}
        self.posts = {}
        self.next_id = 9000
        for i, p in enumerate(seed["posts"], start=1):
            self.add_post(dict(p, msgId=i, ts=now - 3600 * (len(seed["posts"]) - i)))
        self.pms = {}
        for p in seed["privateMessages"]:
            self.add_pm(p["from"], p["to"], p["text"], 0, now - 7200)
        self.alerts = {}
        for a in seed["alerts"]:
            self.add_alert(a["userId"], a["headline"], a["text"])
        for uid, fav in seed["favorites"].items():
            u = self.users[int(uid)]
            for b in fav["boards"]:
                u["favBoards"][b] = 0
            for p in fav["people"]:
                u["favPeople"][p] = 0
            for sym, pitch in fav["stocks"].items():
                u["stocks"][sym] = {"pitch": pitch, "ts": now}
        self.next_monitor = 1
        for uid, mons in seed["monitors"].items():
            for m in mons:
                self.new_monitor(int(uid), m["name"], m["syms"])
        self.news = []
        for i, n in enumerate(seed["news"], start=1):
            self.news.append(dict(n, aid=700 + i, ts=now - 600 * (len(seed["news"]) - i)))

    def nid(self):
        self.next_id += 1
        return self.next_id

    def add_post(self, p):
        board_posts = [q for q in self.posts.values() if q["boardId"] == p["boardId"]]
        p.setdefault("msgId", self.nid())
        p.setdefault("ts", int(time.time()))
        p.setdefault("media", [])
        p.setdefault("attr", "")
        p.setdefault("replyTo", 0)
        p["postNum"] = len(board_posts) + 1
        self.posts[p["msgId"]] = p
        return p

    def add_pm(self, sender, to, text, reply_to, ts=None):
        m = {"msgId": self.nid(), "from": sender, "to": to, "text": text, "replyTo": reply_to,
             "ts": ts or int(time.time())}
        self.pms[m["msgId"]] = m
        return m

    def add_alert(self, uid, headline, text):
        a = {"alertId": self.nid(), "userId": uid, "headline": headline, "text": text, "ts": int(time.time())}
        self.alerts[a["alertId"]] = a
        return a

    def new_monitor(self, uid, name, syms):
        m = {"id": self.next_monitor, "name": name, "syms": list(syms), "lstMod": int(time.time())}
        self.next_monitor += 1
        self.users[uid]["monitors"].append(m)
        return m


STATE = None


# ---------------------------------------------------------------- JSON views of the state

def user_json(uid):
    u = STATE.users.get(uid)
    return {"userId": uid, "userName": u["name"] if u else "unknown", "ci": bool(u and u.get("ci"))}


def board_json(b):
    posts = [p for p in STATE.posts.values() if p["boardId"] == b["boardId"]]
    day = int(time.time()) - 86400
    return {"boardId": b["boardId"], "boardName": b["boardName"], "symbol": b["symbol"] or "null",
            "lastPostTime": max([p["ts"] for p in posts], default=0), "totalPosts": len(posts),
            "postsToday": len([p for p in posts if p["ts"] > day])}


def post_json(p, with_board=False):
    r = dict(user_json(p["userId"]), msgId=p["msgId"], text=html.escape(p["text"]), timeStamp=p["ts"],
             attr=p["attr"], postNum=p["postNum"])
    if with_board:
        r.update(boardId=p["boardId"], boardName=STATE.boards[p["boardId"]]["boardName"])
    return r


def pm_json(m):
    return dict(user_json(m["from"]), msgId=m["msgId"], text=html.escape(m["text"]), timeStamp=m["ts"])


def quote_row(s):
    cha = s["last"] - s["prevClose"]
    return {"symFeed": s["feed"], "symStream": s["feed"], "symTick": s["disp"], "name": s["name"],
            "priCur": s["last"], "priCha": round(cha, 4), "priChaPc": round(100 * cha / s["prevClose"], 2),
            "vol": s["vol"], "priLow": s["low"], "priHigh": s["high"], "lastTradeSize": s["lastSize"],
            "trds": len(s["trades"]), "newsCountAll": len([n for n in STATE.news if n["sym"] == s["feed"]])}


def news_json(n):
    s = STATE.symbols.get(n["sym"]) if n["sym"] else None
    return {"aid": n["aid"], "ts": n["ts"], "ts_pf": time.strftime("%b %d %H:%M", time.gmtime(n["ts"])),
            "symFd": n["sym"] or "", "symTk": s["disp"] if s else "", "src": n["src"], "hl": n["hl"], "p1": n["p1"]}


def ok(**kw):
    return dict(result="ok", **kw)


def fail(error, options=None):
    r = {"result": "fail", "error": error}
    if options:
        r["errorRecoveryOptions"] = options
    return r


# ---------------------------------------------------------------- mob.asmx methods

def auth(params):
    uid = params.get("hubOrigID", params.get("hubOrigId"))
    entry = STATE.logins.get(str(params.get("checksum")))
    if entry is None or uid is None or str(entry[0]) != str(uid):
        return None
    return entry[0]


def mobile_login(p, _):
    u = next((u for u in STATE.users.values() if u["name"].lower() == str(p.get("userName", "")).lower()), None)
    if u is None or u["password"] != p.get("password"):
        return fail("Invalid login name or password.")
    checksum = str(random.randint(10 ** 8, 10 ** 9 - 1))
    STATE.logins[checksum] = (u["id"], p.get("deviceToken") or "")
    mb = mailbox_counts(u["id"])
    return ok(account={"hubOrigID": str(u["id"]), "checkSum": checksum, "screenName": u["name"],
                       "accountType": u["accountType"], "offerProducts": u.get("offerProducts"),
                       "subscriptionExpiration": None, "isIRP": bool(u.get("isIRP"))},
              announce=u.get("announce", ""), askToRate=bool(u.get("askToRate")), messages=mb,
              favorites=favorite_counts(u["id"]), toplists=STATE.toplists,
              ads={"network": "dfp", "views": {"message": "msg-unit"},
                   "views_ex": {"all": "banner-unit@dfp"}} if u["accountType"] == "free" else None)


def mobile_logout(p, _):
    token = p.get("deviceToken") or ""
    ended = [c for c, (uid, t) in STATE.logins.items() if t == token]
    for c in ended:
        del STATE.logins[c]
    return ok(ended=len(ended))


def mailbox_counts(uid):
    u = STATE.users[uid]
    priv = [m for m in STATE.pms.values() if m["to"] == uid and m["msgId"] not in u["deleted"]["private"]]
    pub = public_replies(uid)
    alerts = [a for a in STATE.alerts.values() if a["userId"] == uid and a["alertId"] not in u["deleted"]["alerts"]]
    return {"privateMsg": len(priv), "boardMsg": len(pub), "alerts": len(alerts)}


def favorite_counts(uid):
    u = STATE.users[uid]
    return {"favBoardsCount": sum(unread_board(uid, b) for b in u["favBoards"]),
            "favPeopleCount": sum(unread_person(uid, p) for p in u["favPeople"])}


def unread_board(uid, bid):
    seen = STATE.users[uid]["favBoards"].get(bid, 0)
    return len([p for p in STATE.posts.values() if p["boardId"] == bid and p["msgId"] > seen])


def unread_person(uid, pid):
    seen = STATE.users[uid]["favPeople"].get(pid, 0)
    return len([p for p in STATE.posts.values() if p["userId"] == pid and p["msgId"] > seen])


def public_replies(uid):
    mine = {p["msgId"] for p in STATE.posts.values() if p["userId"] == uid}
    gone = STATE.users[uid]["deleted"]["public"]
    return [p for p in STATE.posts.values() if p["replyTo"] in mine and p["userId"] != uid and p["msgId"] not in gone]


def message_check(p, uid):
    return ok(messages=mailbox_counts(uid))


def mailbox(p, uid):
    u = STATE.users[uid]
    newest = lambda items: sorted(items, key=lambda x: -x["msgId"])
    alerts = sorted([a for a in STATE.alerts.values() if a["userId"] == uid and a["alertId"] not in u["deleted"]["alerts"]],
                    key=lambda a: -a["alertId"])
    return ok(alerts=[dict(user_json(111041), alertId=a["alertId"], msgId=a["alertId"], headline=a["headline"],
                           text=a["text"], timeStamp=a["ts"]) for a in alerts],
              privateMessages=[pm_json(m) for m in newest([m for m in STATE.pms.values() if m["to"] == uid
                                                            and m["msgId"] not in u["deleted"]["private"]])],
              publicMessages=[post_json(q, True) for q in newest(public_replies(uid))],
              keptMessages=[post_json(STATE.posts[k], True) for k in sorted(u["kept"], reverse=True) if k in STATE.posts])


def favorite_boards(p, uid):
    u = STATE.users[uid]
    rows = []
    for bid in u["favBoards"]:
        later = sorted(q["msgId"] for q in STATE.posts.values() if q["boardId"] == bid and q["msgId"] > u["favBoards"][bid])
        rows.append(dict(board_json(STATE.boards[bid]), unreadPosts=len(later), firstUnreadPostId=later[0] if later else 0))
    return ok(boards=rows)


def favorite_people(p, uid):
    u = STATE.users[uid]
    rows = []
    for pid in u["favPeople"]:
        theirs = [q for q in STATE.posts.values() if q["userId"] == pid]
        later = sorted(q["msgId"] for q in theirs if q["msgId"] > u["favPeople"][pid])
        rows.append(dict(user_json(pid), unreadPosts=len(later), firstUnreadPostId=later[0] if later else 0,
                         lastPostTime=max([q["ts"] for q in theirs], default=0)))
    return ok(people=rows)


def my_stocks(p, _):
    u = STATE.users.get(int(p.get("hubOrigID", 0)))
    if u is None:
        return fail("Unknown user.")
    rows = []
    for sym in sorted(u["stocks"], key=lambda s: STATE.symbols.get(s, {"disp": s})["disp"]):
        s = STATE.symbols.get(sym, {"name": sym})
        board = next((b for b in STATE.boards.values() if b["symbol"] == sym), None)
        rows.append({"ticker": sym, "companyName": s["name"], "pitch": u["stocks"][sym]["pitch"],
                     "pitchLastUpdated": u["stocks"][sym]["ts"], "boardId": board["boardId"] if board else 0,
                     "boardName": board["boardName"] if board else ""})
    return ok(rows=rows)


def manage_favorites(p, uid):
    u = STATE.users[uid]
    kind, op, oid = p.get("type"), p.get("op"), p.get("id")
    store = {"boards": u["favBoards"], "people": u["favPeople"], "stocks": u["stocks"]}.get(kind)
    if store is None or op not in ("add", "remove", "reset"):
        return fail("Unknown favorites operation.")
    if kind == "boards" and op == "add" and oid not in STATE.boards:
        return fail("No such board.")
    if kind == "people" and op == "add" and oid not in STATE.users:
        return fail("No such member.")
    if kind == "stocks" and op == "add" and oid not in STATE.symbols:
        return fail("No such symbol.")
    if op == "add":
        if kind == "stocks":
            store[oid] = {"pitch": p.get("comment") or "", "ts": int(time.time())}
        else:
            store.setdefault(oid, 0)
    elif op == "remove":
        store.pop(oid, None)
    else:
        top = max(STATE.posts)
        for key in (list(store) if oid == "all" else [oid]):
            if key in store and kind != "stocks":
                store[key] = top
    return ok()


def manage_ignored(p, uid):
    target = p.get("ignoreUserId")
    if target not in STATE.users or target == uid:
        return fail("You can't ignore that member.")
    ignored = STATE.users[uid]["ignored"]
    (ignored.add if p.get("opCode") == "add" else ignored.discard)(target)
    return ok()


def get_board_messages(p, _):
    b = STATE.boards.get(p.get("boardId"))
    if b is None:
        return fail("No such board.")
    viewer = int(p["userId"]) if str(p.get("userId") or "").isdigit() else None
    ignored = STATE.users[viewer]["ignored"] if viewer in STATE.users else set()
    posts = sorted([q for q in STATE.posts.values() if q["boardId"] == b["boardId"] and q["userId"] not in ignored],
                   key=lambda q: -q["msgId"])
    size, page = p.get("pageSize") or 25, p.get("pageNum") or 1
    stickies = [q for q in posts if "highlight" in q["attr"]]
    if p.get("haveLastId"):
        rows = [q for q in posts if q["msgId"] > p["haveLastId"]][:size]
    else:
        start = p.get("startId") or 0
        plain = [q for q in posts if not start or q["msgId"] <= start]
        rows = plain[(page - 1) * size: page * size]
        if not p.get("omitStickies") and page == 1:
            rows = stickies + [q for q in rows if q not in stickies]
    r = ok(messages=[post_json(q) for q in rows])
    if p.get("boardInfo"):
        r["board"] = board_json(b)
    return r


def profile_posts(p, _):
    target = p.get("userId")
    if target not in STATE.users:
        return fail("No such member.")
    posts = sorted([q for q in STATE.posts.values() if q["userId"] == target], key=lambda q: -q["msgId"])
    size, page, start = p.get("pageSize") or 25, p.get("pageNum") or 1, p.get("startId") or 0
    posts = [q for q in posts if not start or q["msgId"] <= start]
    r = ok(posts=[post_json(q, True) for q in posts[(page - 1) * size: page * size]])
    if p.get("userInfo"):
        r["userInfo"] = user_json(target)
    return r


def stock_board_info(p, _):
    b = next((b for b in STATE.boards.values() if b["symbol"] == p.get("symbol")), None)
    return ok(**board_json(b)) if b else fail("No board for this symbol.")


def board_categories(p, _):
    groups = []
    for g in STATE.groups:
        cats = [dict(c, boardCount=len([b for b in STATE.boards.values() if b["catId"] == c["catID"]]))
                for c in g["categories"]]
        groups.append(dict(g, isPremium=False, categories=cats))
    return ok(groups=groups)


def boards_in_category(p, _):
    cat = next((c for g in STATE.groups for c in g["categories"] if c["catID"] == p.get("catId")), None)
    if cat is None:
        return fail("No such category.")
    boards = sorted([b for b in STATE.boards.values() if b["catId"] == cat["catID"]], key=lambda b: b["boardName"])
    size, page = p.get("pageSize") or 25, p.get("page") or 1
    return ok(name=cat["name"], catID=cat["catID"], isPremium=False, boardCount=len(boards),
              boards=[board_json(b) for b in boards[(page - 1) * size: page * size]])


def report(key, title):
    def handler(p, _):
        rows = sorted((board_json(b) for b in STATE.boards.values()), key=key)
        return ok(reportTitle=title, rows=rows)
    return handler


def single_message(p, _):
    q = STATE.posts.get(p.get("message_id"))
    if q is None:
        return fail("Message not found.")
    viewer = int(p["user_id"]) if str(p.get("user_id") or "").isdigit() else None
    u = STATE.users.get(viewer)
    b = STATE.boards[q["boardId"]]
    same_board = sorted(x["msgId"] for x in STATE.posts.values() if x["boardId"] == q["boardId"])
    i = same_board.index(q["msgId"])
    parent = STATE.posts.get(q["replyTo"])
    replies = sorted([x for x in STATE.posts.values() if x["replyTo"] == q["msgId"]], key=lambda x: x["msgId"])
    author = STATE.users[q["userId"]]
    return {"Msg_Id": q["msgId"], "Msg_Message": html.escape(q["text"]), "Msg_Date": q["ts"] * 1000,
            "B_Id": b["boardId"], "B_Name": b["boardName"], "B_Count": len(same_board), "Bmsgnum": q["postNum"],
            "Iskept": bool(u and q["msgId"] in u["kept"]), "IsUserIgnored": bool(u and q["userId"] in u["ignored"]),
            "Status": 0, "Msgtypenum": 1, "Canmoderate": bool(u and u.get("moderator")), "Author": q["userId"],
            "From_name": author["name"], "Ps_Icon_Url": "",
            # A post without attachments has no "Media" array.
            **({"Media": ["https://" + m if not m.startswith("http") else m for m in q["media"]]} if q["media"] else {}),
            "Msg_Reply_ID": parent["msgId"] if parent else 0, "Replynum": parent["postNum"] if parent else 0,
            "To_Id": parent["userId"] if parent else 0, "To_Alias": STATE.users[parent["userId"]]["name"] if parent else "",
            "Replystatus": 1 if parent else 0,
            "Replies": [{"Msg_Id": x["msgId"], "Synopsis": x["text"][:80], "Msg_Date": x["ts"] * 1000,
                         "From_Id": x["userId"], "From_name": STATE.users[x["userId"]]["name"], "Ps_Icon_Url": ""}
                        for x in replies],
            "Previd": same_board[i - 1] if i > 0 else 0, "Nextid": same_board[i + 1] if i + 1 < len(same_board) else 0}


TOS_REASONS = ["Off-Topic", "Vulgarity", "Spam", "Personal Attack", "Violation of Privacy"]
MOD_REASONS = {0: "Admin-Delete", 1: "Spam", 2: "Duplicate", 3: "Vulgarity", 4: "Off-Topic", 5: "Personal Attack",
               7: "Author asked", 8: "Privacy", 9: "Threat", 11: "Thread Disruption"}


def submit_tos(p, uid):
    q = STATE.posts.get(p.get("msg_id"))
    reason = p.get("tos_reason")
    if q is None or not isinstance(reason, int) or not 1 <= reason <= len(TOS_REASONS):
        return fail("The report could not be filed.")
    for mod in (u for u in STATE.users.values() if u.get("moderator")):
        STATE.add_alert(mod["id"], "Report: %s on %s" % (TOS_REASONS[reason - 1], STATE.boards[q["boardId"]]["boardName"]),
                        "%s reported post #%d: %s" % (STATE.users[uid]["name"], q["postNum"], p.get("tos_text", "")))
    return ok()


def mod_options(p, uid):
    allowed = sorted(MOD_REASONS) if STATE.users[uid].get("moderator") and p.get("msg_id") in STATE.posts else []
    return ok(AllowedReasons=allowed)


def mod_message(p, uid):
    q = STATE.posts.get(p.get("msg_id"))
    if q is None or not STATE.users[uid].get("moderator") or p.get("mod_reason") not in MOD_REASONS:
        return fail("You are not allowed to moderate this message.")
    del STATE.posts[q["msgId"]]
    STATE.add_alert(q["userId"], "Your post was removed", "Reason: " + MOD_REASONS[p["mod_reason"]])
    return ok()


def can_post(uid, post_type, board_id, recipient):
    u = STATE.users[uid]
    if post_type == "private":
        return recipient in STATE.users and uid not in STATE.users[recipient]["ignored"]
    if board_id not in STATE.boards:
        return False
    if u["accountType"] == "free":
        today = int(time.time()) - 86400
        return len([q for q in STATE.posts.values() if q["userId"] == uid and q["ts"] > today]) < 3
    return True


def write_authorization(p, uid):
    return ok(CanPost=can_post(uid, p.get("postType"), p.get("boardId"), p.get("recipientId")))


def post_message(p, uid):
    text = (p.get("text") or "").strip()
    if not text:
        return fail("Please enter the message.")
    if not can_post(uid, p.get("postType"), p.get("boardId"), p.get("recipientId")):
        return fail("Free accounts can post 3 messages a day.", "upgrade")
    if p.get("irpd") == "true":
        text += "\n\nDisclosure: the author is an investor relations professional."
    if p.get("postType") == "private":
        m = STATE.add_pm(uid, p["recipientId"], text, p.get("replyMsgId") or 0)
    else:
        m = STATE.add_post({"boardId": p["boardId"], "userId": uid, "text": text, "replyTo": p.get("replyMsgId") or 0})
    return ok(msgId=m["msgId"])


def keep_post(p, uid):
    u = STATE.users[uid]
    pid = p.get("postId")
    if pid not in STATE.posts:
        return fail("Message not found.")
    if p.get("opCode") == "add":
        if u["accountType"] == "free" and len(u["kept"]) >= 5:
            return fail("Free accounts can keep 5 posts.", "upgrade")
        u["kept"].add(pid)
    else:
        u["kept"].discard(pid)
    return ok()


def manage_mailbox(p, uid):
    u = STATE.users[uid]
    section, pid = p.get("section"), p.get("postId")
    if section == "kept":
        u["kept"].discard(pid)
    elif section in u["deleted"]:
        u["deleted"][section].add(pid)
    else:
        return fail("Unknown mailbox section.")
    return ok()


def search_board(p, _):
    text = str(p.get("searchstr", "")).upper()
    found = [b for b in STATE.boards.values()
             if text in b["boardName"].upper() or (b["symbol"] and text in b["symbol"].split("^")[-1])]
    size, page = p.get("pagesize") or 20, p.get("pagenum") or 1
    return ok(InfoList=[{"BoardName": b["boardName"], "BoardId": b["boardId"],
                         "BoardTicker": STATE.symbols[b["symbol"]]["disp"] if b["symbol"] else "",
                         "Market": b["symbol"].split("^")[0] if b["symbol"] else ""}
                        for b in found[(page - 1) * size: page * size]])


OPEN_METHODS = {"MobileLogin": mobile_login, "MobileLogout": mobile_logout, "MyStocks": my_stocks,
                "GetBoardMessages": get_board_messages, "ProfilePosts": profile_posts,
                "StockBoardInfo": stock_board_info, "GetBoardCategories": board_categories,
                "BoardsInCategory": boards_in_category, "GetSingleBBMessage": single_message,
                "SearchBoard": search_board,
                "BreakoutBoardsReport": report(lambda b: -b["postsToday"], "Breakout Boards"),
                "MostReadReport": report(lambda b: -b["totalPosts"], "Most Read Boards"),
                "MostPostReport": report(lambda b: -b["totalPosts"], "Most Posted Boards"),
                "ActiveBoardsReport": report(lambda b: -b["lastPostTime"], "Most Active Boards"),
                "NewBoardsReport": report(lambda b: -b["boardId"], "New Boards")}
SIGNED_METHODS = {"MessageCheck": message_check, "MailBox": mailbox, "FavoriteBoards": favorite_boards,
                  "FavoritePeople": favorite_people, "ManageFavorites": manage_favorites,
                  "ManageIgnoredUsers": manage_ignored, "SubmitTOS": submit_tos, "ModOptions": mod_options,
                  "ModMessage": mod_message, "WriteAuthorization": write_authorization,
                  "PostMessage2": post_message, "KeepPost": keep_post, "ManageMailbox": manage_mailbox}


# ---------------------------------------------------------------- p.php

def cookie_user(headers):
    jar = {}
    for part in (headers.get("Cookie") or "").split(";"):
        if "=" in part:
            k, v = part.strip().split("=", 1)
            jar[k] = v
    entry = STATE.logins.get(jar.get("IHCheckSum", ""))
    return entry[0] if entry and str(entry[0]) == jar.get("hubOrigID") else None


SESSIONS = {}   # sid -> {"user": uid, "key": key}


def pphp(q, uid, host):
    pid = q.get("pid", "")
    if pid == "ss":
        text = q.get("s", "").upper()
        hits = [s for s in STATE.symbols.values() if text and (s["disp"].startswith(text) or text in s["name"].upper())]
        if host.startswith("www."):
            hits = [s for s in hits if s["feed"].split("^")[0] in ("N", "NY", "NO", "A")]
        return ok(results=[{"sf": s["feed"], "n": s["name"], "s": s["disp"], "m2": s["feed"].split("^")[0]} for s in hits])
    if pid == "quoteIhm":
        s = STATE.symbols.get(q.get("symbol"))
        if s is None:
            return fail("Unknown symbol.")
        ratio = s["vol"] / s["vma"]
        return ok(name=s["name"], p52wk_low=s["p52wk_low"], p52wk_high=s["p52wk_high"], prevClose=s["prevClose"],
                  vma=s["vma"], vol_vma_ratio=round(ratio, 2),
                  vol_vma_ratio_desc="low" if ratio < 0.8 else "high" if ratio > 1.2 else "avg")
    if uid is None:
        return fail("notLoggedIn", "login")
    if pid == "ihm_newsMain":
        rows = sorted(STATE.news, key=lambda n: -n["aid"])
        if "sym" in q:
            rows = [n for n in rows if n["sym"] == q["sym"]]
            if "priorTo" in q:
                rows = [n for n in rows if n["aid"] < int(q["priorTo"])]
            rows = rows[:int(q.get("pageSize", 20))]
        else:
            rows = [n for n in rows if n["src"] == q.get("mode")][:int(q.get("limit", 50))]
        return ok(newsMain={"rows": [news_json(n) for n in rows]})
    u = STATE.users[uid]
    if pid == "ihm_toplist":
        market = q.get("market")
        syms = [s for s in STATE.symbols.values() if (s["feed"].split("^")[0] == "TX") == (market == "CA")]
        key = {1: lambda s: -s["vol"], 3: lambda s: -(s["last"] / s["prevClose"]), 4: lambda s: s["last"] / s["prevClose"],
               5: lambda s: -(s["last"] - s["prevClose"]), 8: lambda s: s["last"] - s["prevClose"],
               0: lambda s: -len(s["trades"]), 2: lambda s: -s["vol"] * s["last"],
               6: lambda s: -s["last"] / s["p52wk_high"], 7: lambda s: s["last"] / s["p52wk_low"]}[int(q.get("tid", 1))]
        rows = [quote_row(s) for s in sorted(syms, key=key)][:int(q.get("limit", 50))]
        return ok(tl={"rows": rows, "symbolSession": q.get("session", "regular"), "streaming": True,
                      "requestedSession": q.get("session", "regular")})
    if pid != "ihm_monlist":
        return fail("Unknown request.")
    mode = q.get("mode")
    if mode == "stream":
        sid, key = "%08x" % random.getrandbits(32), "%08x" % random.getrandbits(32)
        for other in SESSIONS.values():     # one streaming sign-in a user: older ones are ended
            if other["user"] == uid:
                other["closed"] = True
        SESSIONS[sid] = {"user": uid, "key": key}
        return ok(add="stream.markets.example", sid=sid, key=key,
                  auths={"quote_delay": u.get("quote_delay", {}), "level2_authorized": u.get("level2", []),
                         "mobileAccess": u.get("mobileAccess", 0)})
    mons = {m["id"]: m for m in u["monitors"]}
    if mode is None:
        return ok(lst=[{"id": m["id"], "name": m["name"], "lstMod": m["lstMod"]} for m in u["monitors"]])
    if mode == "new":
        if any(m["name"].lower() == q.get("name", "").lower() for m in u["monitors"]):
            return fail("dupeListName")
        if not q.get("name"):
            return fail("emptyListName")
        STATE.new_monitor(uid, q["name"], [q["sym"]] if q.get("sym") in STATE.symbols else [])
        return ok()
    m = mons.get(int(q.get("mid", 0)))
    if m is None:
        return fail("noSuchList")
    if mode == "cfg":
        return ok(mid=m["id"], cfg=[{"symfeed": s, "symStream": s, "symdisp": STATE.symbols[s]["disp"],
                                     "name": STATE.symbols[s]["name"], "dispmarket": s.split("^")[0]} for s in m["syms"]])
    sym = q.get("sym")
    if mode == "add" and sym in STATE.symbols and sym not in m["syms"]:
        m["syms"].append(sym)
    elif mode == "rem" and sym in m["syms"]:
        m["syms"].remove(sym)
    m["lstMod"] = int(time.time())
    return ok()


# ---------------------------------------------------------------- pages and images

def page(title, body, metas=None):
    meta = "".join('<meta name="%s" content="%s">' % (k, html.escape(str(v))) for k, v in (metas or {}).items())
    return ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>%s</title>%s</head><body>%s</body></html>"
            % (html.escape(title), meta, body)).encode()


def encode_png(rows):
    """rows: lists of (r, g, b) pixels."""
    raw = b"".join(b"\x00" + b"".join(bytes(c) for c in r) for r in rows)
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", len(rows[0]), len(rows), 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def png(width, height, color):
    return encode_png([[color] * width for _ in range(height)])


def chart_png(sym, width, height):
    """A price line of the symbol's trades (or a flat line at its last price) on white."""
    s = STATE.symbols.get(sym)
    prices = [t["price"] for t in s["trades"]][-width:] if s else []
    prices = prices or ([s["prevClose"], s["last"]] if s else [0, 0])
    lo, hi = min(prices), max(prices)
    rows = [[(255, 255, 255)] * width for _ in range(height)]
    for x in range(width):
        v = prices[int(x * (len(prices) - 1) / max(width - 1, 1))]
        y = height - 1 - int((v - lo) / ((hi - lo) or 1) * (height - 1))
        rows[y][x] = (21, 101, 192)
    return encode_png(rows)


def board_page(path, q, form):
    if path == "/boards/m_reguser.aspx":
        name, pwd = form.get("userName", ""), form.get("password", "")
        if not name:
            return page("Register", "<form method='post'><input name='userName'><input name='password' type='password'>"
                                    "<button>Register</button></form>")
        if any(u["name"].lower() == name.lower() for u in STATE.users.values()) or not pwd:
            return page("Register", "<p>That name is taken, or the password is empty.</p>", {"proceedWithLogin": "no"})
        uid = max(STATE.users) + 1
        STATE.users[uid] = dict(id=uid, name=name, password=pwd, ci=False, accountType="free", ignored=set(),
                                kept=set(), favBoards={}, favPeople={}, stocks={}, monitors=[],
                                deleted={"alerts": set(), "private": set(), "public": set()})
        return page("Registered", "<p>Welcome, %s.</p><a href='app://login'>Continue</a>" % html.escape(name),
                    {"proceedWithLogin": "yes", "userName": name, "password": pwd})
    if path == "/boards/m_get_pword.aspx":
        name = form.get("userName", "")
        if not name:
            return page("Forgot password", "<form method='post'><input name='userName'><button>Send</button></form>")
        known = any(u["name"].lower() == name.lower() for u in STATE.users.values())
        return page("Forgot password", "<p>%s</p><a href='app://finish'>Done</a>"
                    % ("A reset link was sent." if known else "No such member."), {"proceedWithLogin": "no"})
    if path in ("/boards/m_read_msg.aspx", "/boards/m_read_pmsg.aspx", "/boards/m_viewalert.aspx"):
        mid = int(q.get("message_id", q.get("id", 0)) or 0)
        if path.endswith("viewalert.aspx"):
            a = STATE.alerts.get(mid)
            if a is None:
                return page("Alert", "<p>Alert not found.</p>")
            return page(a["headline"], "<p>%s</p>" % html.escape(a["text"]),
                        {"userId": 111041, "userName": "IH Admin", "userCustomIcon": "YES", "timeStamp": a["ts"]})
        m = STATE.pms.get(mid) if "pmsg" in path else STATE.posts.get(mid)
        if m is None:
            return page("Message", "<p>Message not found.</p>")
        author = m.get("from", m.get("userId"))
        metas = {"userId": author, "userName": STATE.users[author]["name"],
                 "userCustomIcon": "YES" if STATE.users[author].get("ci") else "NO", "timeStamp": m["ts"]}
        if "boardId" in m:
            ids = sorted(x for x in STATE.posts if STATE.posts[x]["boardId"] == m["boardId"])
            i = ids.index(mid)
            metas.update(boardId=m["boardId"], boardName=STATE.boards[m["boardId"]]["boardName"],
                         postOrdinal=m["postNum"], prevMsgId=ids[i - 1] if i else 0,
                         nextMsgId=ids[i + 1] if i + 1 < len(ids) else 0)
        return page("Message", "<p>%s</p>" % html.escape(m["text"]), metas)
    if path == "/boards/mobupgrade.aspx":
        return page("Upgrade", "<p>Premium membership: unlimited posts and kept messages.</p>")
    return None


def portal_page(q):
    pid = q.get("pid")
    if pid == "ihm_newsArtView":
        n = next((n for n in STATE.news if str(n["aid"]) == q.get("article")), None)
        return page(n["hl"], "<h2>%s</h2><p>%s</p>" % (html.escape(n["hl"]), html.escape(n["p1"]))) if n else None
    if pid == "ihm_financials":
        s = STATE.symbols.get(q.get("symbol"))
        return page("Financials", "<h2>%s</h2><p>Last %s, previous close %s, 52 week %s - %s</p>" % (
            html.escape(s["name"]), s["last"], s["prevClose"], s["p52wk_low"], s["p52wk_high"])) if s else None
    if pid == "smatrix":
        return page("Data services", "<p>Manage your real-time data services here.</p>")
    return None


# ---------------------------------------------------------------- HTTP handler

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        if os.environ.get("STUB_LOG"):
            sys.stderr.write("%s %s\n" % (self.headers.get("Host"), fmt % args))

    def send(self, body, ctype="application/json; charset=utf-8", status=200, cookies=()):
        if isinstance(body, dict):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        for name, value in cookies:
            self.send_header("Set-Cookie", "%s=%s; Domain=.markets.example; Path=/" % (name, value))
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def handle_one_request(self):
        self.raw_requestline = self.rfile.readline(65537)
        if self.raw_requestline.startswith(b"POST /stream.php3"):
            import streamer
            streamer.serve(self, STATE, SESSIONS, LOCK)
            self.close_connection = True
            return
        if not self.raw_requestline:
            self.close_connection = True
            return
        if not self.parse_request():
            return
        getattr(self, "do_" + self.command, self.do_GET)()
        self.wfile.flush()

    def do_GET(self):
        self.route(b"")

    def do_POST(self):
        self.route(self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def route(self, body):
        url = urlparse(self.path)
        host = (self.headers.get("Host") or "").split(":")[0]
        q = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        with LOCK:
            if url.path == "/reset" and self.command == "POST":     # back to the seed, for tests
                global STATE
                with open(os.path.join(HERE, "seed.json")) as f:
                    STATE = State(json.load(f))
                for session in SESSIONS.values():
                    session["closed"] = True
                return self.send(ok())
            import streamer
            if url.path == "/drop" and self.command == "POST":      # every stream ends, as on a dropped connection
                for alive in streamer.OPEN:
                    alive[0] = False
                return self.send(ok())
            if url.path == "/health":
                return self.send(ok(server="ihub-stub", streams=len(streamer.OPEN)))
            if url.path.startswith("/ws/mob.asmx/"):
                method = url.path.rsplit("/", 1)[1]
                try:
                    params = json.loads(body or b"{}")
                except ValueError:
                    return self.send(fail("Bad request."))
                if method in OPEN_METHODS:
                    r = OPEN_METHODS[method](params, None)
                    account = r.get("account") if method == "MobileLogin" else None
                    # a sign-in sets the cookies that p.php reads
                    return self.send(r, cookies=[("hubOrigID", account["hubOrigID"]),
                                                 ("IHCheckSum", account["checkSum"])] if account else ())
                if method in SIGNED_METHODS:
                    uid = auth(params)
                    if uid is None:
                        return self.send(fail("Your session has expired.", "login"))
                    return self.send(SIGNED_METHODS[method](params, uid))
                return self.send(fail("Unknown method."))
            if url.path == "/p.php" and q.get("pid") == "staticchart":
                return self.send(chart_png(q.get("s"), min(int(q.get("width", 300)), 1024),
                                           min(int(q.get("height", 200)), 768)), "image/png")
            if url.path == "/p.php" and host in ("portal.example", "quotes.example"):
                r = portal_page(q)
                return self.send(r, "text/html; charset=utf-8") if r else self.send(b"not found", "text/plain", 404)
            if url.path == "/p.php":
                return self.send(pphp(q, cookie_user(self.headers), host))
            if url.path.startswith("/uicon/"):
                uid = int(url.path.split("/")[-1].split("-")[0] or 0)
                if uid not in STATE.users or not STATE.users[uid].get("ci"):
                    return self.send(b"not found", "text/plain", 404)
                return self.send(png(48, 48, ((uid * 37) % 200, (uid * 91) % 200, (uid * 53) % 200)), "image/png")
            if url.path.startswith("/boards/"):
                form = {k: v[0] for k, v in parse_qs(body.decode()).items()}
                r = board_page(url.path, q, form)
                return self.send(r, "text/html; charset=utf-8") if r else self.send(b"not found", "text/plain", 404)
            if host == "www.google.com":
                return self.send(b"<html><body>probe</body></html>" + b" " * 16384, "text/html")
            return self.send(b"not found", "text/plain", 404)


class Server(ThreadingHTTPServer):
    daemon_threads = True
    allow_reuse_address = True


def main():
    global STATE
    cert, key = sys.argv[1], sys.argv[2]
    with open(os.path.join(HERE, "seed.json")) as f:
        STATE = State(json.load(f))
    sys.path.insert(0, HERE)
    tls = Server(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    tls.socket = context.wrap_socket(tls.socket, server_side=True)
    plain = Server(("127.0.0.1", 80), Handler)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    import streamer
    threading.Thread(target=streamer.ticker, args=(lambda: STATE, LOCK), daemon=True).start()
    print("ready", flush=True)
    tls.serve_forever()


if __name__ == "__main__":
    main()
