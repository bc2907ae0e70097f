#!/usr/bin/env python3
"""Stand-in for the Dropbox, Google Drive and OneDrive (Microsoft Graph) services that cloud sync
calls: one small HTTP server on 127.0.0.1, Python 3 standard library only.

Each real host is served under a path prefix named after it: "https://HOST/PATH" becomes
"http://127.0.0.1:PORT/HOST/PATH" (hosts: www.dropbox.com, api.dropboxapi.com,
content.dropboxapi.com, accounts.google.com, oauth2.googleapis.com, www.googleapis.com,
login.microsoftonline.com, graph.microsoft.com). Sign-in is a stand-in: the authorize URL
redirects straight to the redirect_uri it was given, with a code and the same state; the token
endpoint checks the PKCE verifier and issues (and refreshes) tokens for any non-blank client id.
Files, folders and tokens are kept in the data folder given on the command line.
"""

import argparse
import base64
import hashlib
import json
import os
import re
import secrets
import shutil
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, quote, unquote, urlencode, urlsplit

LOCK = threading.RLock()
EMAIL = "cloud-stub@localhost"
DISPLAY_NAME = "Cloud Stub"
# Access-token lifetime in seconds, as each service gives it.
LIFETIME = {"dropbox": 14400, "google": 3599, "onedrive": 3600}
# Whether the authorize request asked for a refresh token.
OFFLINE = {
    "dropbox": lambda q: q.get("token_access_type") == "offline",
    "google": lambda q: q.get("access_type") == "offline",
    "onedrive": lambda q: "offline_access" in q.get("scope", "").split(),
}
G_FOLDER = "application/vnd.google-apps.folder"
DATA = DB = GD = OD = TOKENS = None
SESSIONS = {}


class HttpError(Exception):
    def __init__(self, status, body, headers=None):
        super().__init__(status)
        self.reply = (status, body, headers or {})


def now_ms():
    return int(time.time() * 1000)


def iso(ms, millis=True):
    text = datetime.fromtimestamp(ms // 1000, timezone.utc).strftime("%Y-%m-%dT%H:%M:%S")
    return text + (".%03dZ" % (ms % 1000) if millis else "Z")


def checked_time(value):
    # A time the client sets is kept as given; text that is no RFC 3339 time is refused.
    if value is None:
        return None
    try:
        datetime.fromisoformat(value)
    except (TypeError, ValueError):
        raise HttpError(400, {"error": "invalid time: %s" % value})
    return value


def load_json(path, default):
    if not os.path.exists(path):
        return default
    with open(path, encoding="utf-8") as f:
        return json.load(f)


def save_json(path, obj):
    with open(path + ".tmp", "w", encoding="utf-8") as f:
        json.dump(obj, f)
    os.replace(path + ".tmp", path)


class Store:
    """Files and folders of one service: index.json (the tree) and blobs/<id> (file contents)."""

    def __init__(self, folder):
        self.folder = folder
        self.index = os.path.join(folder, "index.json")
        os.makedirs(os.path.join(folder, "blobs"), exist_ok=True)
        self.items = load_json(self.index, {"root": self.new_item("root", None, "", True)})

    @staticmethod
    def new_item(item_id, parent_id, name, folder):
        t = now_ms()
        return {"id": item_id, "parent": parent_id, "name": name, "folder": folder, "size": 0,
                "ctime": t, "mtime": t, "cmtime": None}

    def save(self):
        save_json(self.index, self.items)

    def blob(self, item):
        return os.path.join(self.folder, "blobs", item["id"])

    def children(self, parent_id):
        kids = [i for i in self.items.values() if i["parent"] == parent_id]
        return sorted(kids, key=lambda i: (i["name"].lower(), i["id"]))

    def child(self, parent_id, name):
        # Names compare without case, as Dropbox and OneDrive do.
        return next((i for i in self.children(parent_id) if i["name"].lower() == name.lower()), None)

    def descendants(self, item):
        out = []
        for kid in self.children(item["id"]):
            out += [kid] + self.descendants(kid)
        return out

    def path(self, item):
        parts = []
        while item["parent"] is not None:
            parts.append(item["name"])
            item = self.items[item["parent"]]
        return "/" + "/".join(reversed(parts))

    def add(self, parent, name, folder, **extra):
        item = dict(self.new_item(secrets.token_hex(8), parent["id"], name, folder), **extra)
        self.items[item["id"]] = item
        if not folder:
            open(self.blob(item), "wb").close()
        self.save()
        return item

    def write(self, item, data=None, src=None, cmtime=None):
        # The content comes as bytes or as the file of a finished upload session.
        if src is None:
            with open(self.blob(item) + ".tmp", "wb") as f:
                f.write(data)
            src = self.blob(item) + ".tmp"
        os.replace(src, self.blob(item))
        item.update(size=os.path.getsize(self.blob(item)), mtime=now_ms(), cmtime=cmtime)
        self.save()

    def read(self, item):
        with open(self.blob(item), "rb") as f:
            return f.read()

    def remove(self, item):
        for it in [item] + self.descendants(item):
            del self.items[it["id"]]
            if not it["folder"] and os.path.exists(self.blob(it)):
                os.remove(self.blob(it))
        self.save()


class Tokens:
    """Issued access and refresh tokens (kept in tokens.json) and pending authorization codes."""

    def __init__(self, path):
        self.path, self.codes = path, {}
        self.data = load_json(path, {"access": {}, "refresh": {}})

    def issue(self, provider, client_id, scope, with_refresh):
        now = time.time()
        access = {k: v for k, v in self.data["access"].items() if v["exp"] > now}
        token = secrets.token_urlsafe(32)
        access[token] = {"provider": provider, "exp": now + LIFETIME[provider]}
        self.data["access"] = access
        out = {"access_token": token, "expires_in": LIFETIME[provider]}
        if with_refresh:
            out["refresh_token"] = secrets.token_urlsafe(32)
            self.data["refresh"][out["refresh_token"]] = {
                "provider": provider, "client_id": client_id, "scope": scope}
        save_json(self.path, self.data)
        return out

    def valid(self, provider, authorization):
        token = authorization[7:] if authorization.startswith("Bearer ") else ""
        entry = self.data["access"].get(token)
        return entry is not None and entry["provider"] == provider and entry["exp"] > time.time()


def new_session(provider, **info):
    sid = secrets.token_urlsafe(16)
    path = os.path.join(DATA, "sessions", sid)
    open(path, "wb").close()
    SESSIONS[sid] = dict(info, provider=provider, file=path, received=0)
    return sid


def append_session(session, data):
    with open(session["file"], "ab") as f:
        f.write(data)
    session["received"] += len(data)


def append_range(h, session, body, error):
    # Appends a chunk sent as "Content-Range: bytes FIRST-LAST/TOTAL" that goes on from the bytes
    # already received; returns TOTAL.
    m = re.fullmatch(r"bytes (\d+)-(\d+)/(\d+)", h.headers.get("Content-Range", ""))
    first = int(m.group(1)) if m else -1
    if first != session["received"] or int(m.group(2)) - first + 1 != len(body):
        raise error
    append_session(session, body)
    return int(m.group(3))


# ---- sign-in (all three services) ----

def authorize(h, provider, body):
    q = h.q
    client_id, redirect = q.get("client_id", ""), q.get("redirect_uri", "")
    if not client_id.strip() or not redirect.strip():
        raise oauth_error("invalid_request", "client_id and redirect_uri are required")
    answer = {}
    if q.get("response_type") != "code":
        answer["error"] = "unsupported_response_type"
    else:
        answer["code"] = secrets.token_urlsafe(24)
        TOKENS.codes[answer["code"]] = {
            "provider": provider, "client_id": client_id, "redirect_uri": redirect,
            "challenge": q.get("code_challenge"), "method": q.get("code_challenge_method", "plain"),
            "scope": q.get("scope", ""), "offline": OFFLINE[provider](q), "exp": time.time() + 600,
        }
    if "state" in q:
        answer["state"] = q["state"]
    separator = "&" if "?" in redirect else "?"
    return 302, b"", {"Location": redirect + separator + urlencode(answer)}


def oauth_error(error, description):
    return HttpError(400, {"error": error, "error_description": description})


def pkce(verifier, method):
    if method != "S256":
        return verifier
    return base64.urlsafe_b64encode(hashlib.sha256(verifier.encode()).digest()).rstrip(b"=").decode()


def b64_json(obj):
    return base64.urlsafe_b64encode(json.dumps(obj).encode()).rstrip(b"=").decode()


def token(h, provider, body):
    form = {k: v[-1] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}
    grant = form.get("grant_type")
    if grant == "authorization_code":
        code = TOKENS.codes.pop(form.get("code", ""), None)
        if code is None or code["provider"] != provider or code["exp"] < time.time():
            raise oauth_error("invalid_grant", "unknown or expired code")
        if form.get("client_id") != code["client_id"] or form.get("redirect_uri") != code["redirect_uri"]:
            raise oauth_error("invalid_grant", "client_id or redirect_uri differs")
        if code["challenge"] and pkce(form.get("code_verifier", ""), code["method"]) != code["challenge"]:
            raise oauth_error("invalid_grant", "code_verifier does not match code_challenge")
        client_id, scope = code["client_id"], code["scope"]
        out = TOKENS.issue(provider, client_id, scope, code["offline"])
    elif grant == "refresh_token":
        entry = TOKENS.data["refresh"].get(form.get("refresh_token", ""))
        if entry is None or entry["provider"] != provider or entry["client_id"] != form.get("client_id"):
            raise oauth_error("invalid_grant", "unknown refresh token")
        client_id, scope = entry["client_id"], entry["scope"]
        # Only the Microsoft endpoint hands out a new refresh token on refresh.
        out = TOKENS.issue(provider, client_id, scope, provider == "onedrive")
    else:
        raise oauth_error("unsupported_grant_type", grant)
    out.update(token_type="bearer" if provider == "dropbox" else "Bearer", scope=scope)
    if provider == "dropbox":
        out.update(uid="1", account_id="dbid:cloud-stub")
    if provider == "google":
        # An unsigned stand-in ID token; the program reads only the email in its payload.
        claims = {"iss": "cloud-stub", "aud": client_id, "sub": "cloud-stub", "email": EMAIL,
                  "iat": int(time.time()), "exp": int(time.time()) + LIFETIME[provider]}
        out["id_token"] = b64_json({"alg": "none", "typ": "JWT"}) + "." + b64_json(claims) + "."
    return 200, out, {}


# ---- Dropbox ----

def db_error(kind, tag, **extra):
    return HttpError(409, {"error_summary": "%s/%s/" % (kind, tag),
                           "error": {".tag": kind, kind: dict({".tag": tag}, **extra)}})


def db_find(path):
    # "" is the root, otherwise "/a/b"; names match without case.
    if path in ("", "/"):
        return DB.items["root"]
    if not path.startswith("/"):
        raise db_error("path", "malformed_path")
    item = DB.items["root"]
    for part in path.strip("/").split("/"):
        item = DB.child(item["id"], part) if item["folder"] else None
        if item is None:
            return None
    return item


def db_folders(path):
    # Finds or makes each folder of "/a/b"; a file in the way is a conflict.
    item = DB.items["root"]
    for part in [p for p in path.split("/") if p]:
        found = DB.child(item["id"], part)
        if found is None:
            found = DB.add(item, part, True)
        elif not found["folder"]:
            raise db_error("path", "conflict")
        item = found
    return item


def db_meta(item):
    path = DB.path(item)
    meta = {".tag": "folder" if item["folder"] else "file", "name": item["name"],
            "id": "id:" + item["id"], "path_lower": path.lower(), "path_display": path}
    if not item["folder"]:
        server = iso(item["mtime"], millis=False)
        meta.update(client_modified=item["cmtime"] or server, server_modified=server,
                    size=item["size"], is_downloadable=True)
    return meta


def db_need(arg, kind="path"):
    item = db_find(arg.get("path", ""))
    if item is None or item["id"] == "root":
        raise db_error(kind, "not_found")
    return item


def db_create_folder(arg, body):
    if db_find(arg.get("path", "")) is not None:
        raise db_error("path", "conflict", conflict={".tag": "folder"})
    return {"metadata": db_meta(db_folders(arg["path"]))}


def db_page(cursor):
    folder = db_find(cursor["path"])
    if folder is None or not folder["folder"]:
        raise HttpError(409, {"error_summary": "reset/", "error": {".tag": "reset"}})
    if cursor["recursive"]:
        entries = ([] if folder["id"] == "root" else [folder]) + DB.descendants(folder)
    else:
        entries = DB.children(folder["id"])
    start, end = cursor["offset"], cursor["offset"] + cursor["limit"]
    following = json.dumps(dict(cursor, offset=min(end, len(entries)))).encode()
    return {"entries": [db_meta(i) for i in entries[start:end]],
            "cursor": base64.urlsafe_b64encode(following).decode(), "has_more": end < len(entries)}


def db_list_folder(arg, body):
    folder = db_find(arg.get("path", ""))
    if folder is None or not folder["folder"]:
        raise db_error("path", "not_found" if folder is None else "not_folder")
    path = "" if folder["id"] == "root" else DB.path(folder)
    return db_page({"path": path, "recursive": bool(arg.get("recursive")),
                    "limit": int(arg.get("limit") or 2000), "offset": 0})


def db_list_continue(arg, body):
    try:
        cursor = json.loads(base64.urlsafe_b64decode(arg.get("cursor", "")))
    except ValueError:
        raise HttpError(409, {"error_summary": "reset/", "error": {".tag": "reset"}})
    return db_page(cursor)


def db_delete(arg, body):
    item = db_need(arg, "path_lookup")
    meta = db_meta(item)
    DB.remove(item)
    return {"metadata": meta}


def db_commit(arg, data=None, src=None):
    path, mode = arg.get("path", ""), arg.get("mode", "add")
    mode = mode.get(".tag") if isinstance(mode, dict) else mode
    cmtime = checked_time(arg.get("client_modified"))
    parent_path, _, name = path.rpartition("/")
    if not path.startswith("/") or not name:
        raise db_error("path", "malformed_path")
    parent = db_folders(parent_path)
    item = DB.child(parent["id"], name)
    if item is not None and (item["folder"] or mode != "overwrite"):
        raise db_error("path", "conflict")
    item = item or DB.add(parent, name, False)
    DB.write(item, data=data, src=src, cmtime=cmtime)
    return db_meta(item)


def db_download(arg, body):
    item = db_need(arg)
    if item["folder"]:
        raise db_error("path", "not_file")
    return 200, DB.read(item), {"Content-Type": "application/octet-stream",
                                "Dropbox-API-Result": json.dumps(db_meta(item))}


def db_session(arg, body):
    # Appends the body to the cursor's session at the offset the cursor names.
    cursor = arg.get("cursor") or {}
    session = SESSIONS.get(cursor.get("session_id"))
    if session is None or session["provider"] != "dropbox":
        raise db_error("lookup_failed", "not_found")
    if cursor.get("offset") != session["received"]:
        raise db_error("lookup_failed", "incorrect_offset", correct_offset=session["received"])
    append_session(session, body)
    return session


def db_session_start(arg, body):
    sid = new_session("dropbox")
    append_session(SESSIONS[sid], body)
    return {"session_id": sid}


def db_session_finish(arg, body):
    meta = db_commit(arg.get("commit") or {}, src=db_session(arg, body)["file"])
    del SESSIONS[arg["cursor"]["session_id"]]
    return meta


# name: (RPC call, taking its argument as the body; else a content call with Dropbox-API-Arg)
DROPBOX_CALLS = {
    "files/get_metadata": (True, lambda arg, body: db_meta(db_need(arg))),
    "files/create_folder_v2": (True, db_create_folder),
    "files/list_folder": (True, db_list_folder),
    "files/list_folder/continue": (True, db_list_continue),
    "files/delete_v2": (True, db_delete),
    "users/get_current_account": (True, lambda arg, body: {
        "account_id": "dbid:cloud-stub", "name": {"display_name": DISPLAY_NAME},
        "email": EMAIL}),
    "files/upload": (False, lambda arg, body: db_commit(arg, data=body)),
    "files/download": (False, db_download),
    "files/upload_session/start": (False, db_session_start),
    "files/upload_session/append_v2": (False, lambda arg, body: db_session(arg, body) and None),
    "files/upload_session/finish": (False, db_session_finish),
}


def dropbox_call(h, method, path, body, rpc):
    call = DROPBOX_CALLS.get(path[3:] if path.startswith("/2/") else "")
    if method != "POST" or call is None or call[0] != rpc:
        raise HttpError(404, {"error_summary": "unknown API function %s" % path})
    if not TOKENS.valid("dropbox", h.headers.get("Authorization", "")):
        raise HttpError(401, {"error_summary": "invalid_access_token/",
                              "error": {".tag": "invalid_access_token"}})
    try:
        arg = json.loads((body if rpc else h.headers.get("Dropbox-API-Arg", "").encode()) or b"null")
    except ValueError:
        raise HttpError(400, {"error_summary": "could not decode input as JSON"})
    out = call[1](arg or {}, body)
    return out if isinstance(out, tuple) else (200, out, {})


# ---- Google Drive ----

def g_error(status, message):
    return HttpError(status, {"error": {"code": status, "message": message,
                                        "errors": [{"message": message}]}})


def g_file(item):
    out = {"id": item["id"], "name": item["name"], "mimeType": item.get("mime") or G_FOLDER,
           "parents": [item["parent"]], "modifiedTime": item["cmtime"] or iso(item["mtime"])}
    if not item["folder"]:
        out["size"] = str(item["size"])
    return out


G_TERM = re.compile(
    r"\s*(?:'((?:[^'\\]|\\.)*)'\s+in\s+parents"
    r"|(name|mimeType)\s*(=|!=)\s*'((?:[^'\\]|\\.)*)'"
    r"|trashed\s*=\s*(true|false))\s*(?:and\s+|$)")


def g_query(q):
    # The terms the program asks with, joined by "and": 'ID' in parents, name or mimeType
    # = or != 'TEXT', trashed = true/false (nothing here is ever trashed).
    conds, pos = [], 0
    while pos < len(q):
        m = G_TERM.match(q, pos)
        if m is None:
            raise g_error(400, "Invalid Value: q")
        parent, field, op, value, trashed = [
            g and re.sub(r"\\(.)", r"\1", g) for g in m.groups()]
        if parent is not None:
            conds.append(lambda i, p=parent: i["parent"] == p)
        elif field is not None:
            key = "name" if field == "name" else "mime"
            conds.append(lambda i, k=key, v=value, eq=op == "=": (i.get(k) == v) == eq)
        else:
            conds.append(lambda i, t=trashed: t == "false")
        pos = m.end()
    return conds


def g_list(h):
    conds = g_query(h.q.get("q", ""))
    found = [i for i in GD.items.values() if i["id"] != "root" and all(c(i) for c in conds)]
    found.sort(key=lambda i: (i["name"], i["id"]))
    size = min(int(h.q.get("pageSize") or 100), 1000)
    start = int(h.q.get("pageToken") or 0)
    out = {"files": [g_file(i) for i in found[start:start + size]]}
    if start + size < len(found):
        out["nextPageToken"] = str(start + size)
    return 200, out, {}


def g_save(item, meta, data=None, src=None):
    # Creates a file or folder (item None) or updates one: name, modified time, content.
    cmtime = checked_time(meta.get("modifiedTime"))
    if item is None:
        parent_id = (meta.get("parents") or ["root"])[0]
        parent = GD.items.get(parent_id)
        if parent is None or not parent["folder"]:
            raise g_error(404, "File not found: %s." % parent_id)
        mime = meta.get("mimeType") or "application/octet-stream"
        item = GD.add(parent, meta.get("name") or "Untitled", mime == G_FOLDER, mime=mime)
    elif meta.get("name"):
        item["name"] = meta["name"]
    if not item["folder"] and (data is not None or src is not None):
        GD.write(item, data=data, src=src, cmtime=cmtime)
    else:
        item["cmtime"] = cmtime or item["cmtime"]
        GD.save()
    return item


def g_multipart(h, body):
    m = re.search(r'boundary="?([^";]+)"?', h.headers.get("Content-Type", ""))
    parts = []
    for part in body.split(b"--" + m.group(1).encode())[1:] if m else []:
        if part.startswith(b"--"):
            break
        head, _, content = part[2:].partition(b"\r\n\r\n")
        parts.append(content[:-2] if content.endswith(b"\r\n") else content)
    if len(parts) != 2:
        raise g_error(400, "Malformed multipart body.")
    return json.loads(parts[0] or b"{}"), parts[1]


def g_resumable_start(h, item, body):
    sid = new_session("google", meta=json.loads(body or b"{}"), file_id=item and item["id"])
    target = "/files/" + item["id"] if item else "/files"
    query = urlencode({"uploadType": "resumable", "upload_id": sid})
    return 200, b"", {"Location": "%s/www.googleapis.com/upload/drive/v3%s?%s" % (h.base, target, query)}


def g_resumable_put(h, method, body):
    session = SESSIONS.get(h.q["upload_id"])
    if session is None or session["provider"] != "google" or method != "PUT":
        raise g_error(404, "Upload session not found.")
    error = g_error(400, "Content-Range must go on from byte %d." % session["received"])
    total = append_range(h, session, body, error)
    if session["received"] >= total:
        item = GD.items.get(session["file_id"]) if session["file_id"] else None
        item = g_save(item, session["meta"], src=session["file"])
        del SESSIONS[h.q["upload_id"]]
        return 200, g_file(item), {}
    # 308: more bytes are expected; Range tells how many are stored.
    received = session["received"]
    return 308, b"", {"Range": "bytes=0-%d" % (received - 1)} if received else {}


def google_api(h, method, path, body):
    m = re.fullmatch(r"/(upload/)?drive/v3/files(?:/([^/]+))?", path)
    if m is None:
        raise g_error(404, "Not Found")
    upload, file_id = m.group(1), m.group(2) and unquote(m.group(2))
    if upload and "upload_id" in h.q:
        # The session URL itself stands for the upload; it takes no token.
        return g_resumable_put(h, method, body)
    if not TOKENS.valid("google", h.headers.get("Authorization", "")):
        raise HttpError(401, {"error": {"code": 401, "status": "UNAUTHENTICATED",
                                        "message": "Request had invalid authentication credentials."}})
    if file_id is not None and file_id not in GD.items:
        raise g_error(404, "File not found: %s." % file_id)
    item = GD.items.get(file_id)
    if upload:
        if (method, item is None) not in (("POST", True), ("PATCH", False)):
            raise g_error(405, "Method not allowed.")
        if h.q.get("uploadType") == "multipart":
            meta, data = g_multipart(h, body)
            return 200, g_file(g_save(item, meta, data=data)), {}
        if h.q.get("uploadType") == "resumable":
            return g_resumable_start(h, item, body)
        raise g_error(400, "Invalid uploadType.")
    if item is None and method == "GET":
        return g_list(h)
    if item is None and method == "POST":
        return 200, g_file(g_save(None, json.loads(body or b"{}"))), {}
    if item is not None and method == "GET" and h.q.get("alt") == "media":
        return 200, GD.read(item), {"Content-Type": "application/octet-stream"}
    if item is not None and method == "DELETE" and item["id"] != "root":
        GD.remove(item)
        return 204, b"", {}
    raise g_error(405, "Method not allowed.")


# ---- OneDrive (Microsoft Graph) ----

def od_error(status, code, message):
    return HttpError(status, {"error": {"code": code, "message": message}})


OD_EXISTS = od_error(409, "nameAlreadyExists", "The specified item name already exists.")


def od_item(item):
    modified = iso(item["mtime"])
    out = {"id": item["id"], "name": item["name"] or "root", "size": item["size"],
           "createdDateTime": iso(item["ctime"]), "lastModifiedDateTime": modified,
           "fileSystemInfo": {"createdDateTime": iso(item["ctime"]),
                              "lastModifiedDateTime": item["cmtime"] or modified}}
    if item["parent"] is not None:
        out["parentReference"] = {"id": item["parent"]}
    if item["folder"]:
        out["folder"] = {"childCount": len(OD.children(item["id"]))}
    else:
        out["file"] = {"mimeType": "application/octet-stream"}
    return out


def od_list(h, folder, path):
    if not folder["folder"]:
        raise od_error(400, "invalidRequest", "The item is not a folder.")
    kids = OD.children(folder["id"])
    if "$filter" in h.q:
        m = re.fullmatch(r"\s*name\s+eq\s+'((?:[^']|'')*)'\s*", h.q["$filter"])
        if m is None:
            raise od_error(400, "invalidRequest", "Only $filter=name eq '...' is supported.")
        wanted = m.group(1).replace("''", "'").lower()
        kids = [i for i in kids if i["name"].lower() == wanted]
    top, skip = int(h.q.get("$top") or 200), int(h.q.get("$skiptoken") or 0)
    out = {"value": [od_item(i) for i in kids[skip:skip + top]]}
    if skip + top < len(kids):
        query = urlencode(dict(h.q, **{"$skiptoken": str(skip + top)}), quote_via=quote, safe="$',()")
        out["@odata.nextLink"] = "%s/graph.microsoft.com%s?%s" % (h.base, path, query)
    return 200, out, {}


def od_create_child(parent, meta):
    name = meta.get("name")
    if not name or "folder" not in meta:
        raise od_error(400, "invalidRequest", "A name and a folder facet are required.")
    if OD.child(parent["id"], name) is not None:
        raise OD_EXISTS
    return 201, od_item(OD.add(parent, name, True)), {}


def od_commit(parent, name, behavior, cmtime, data=None, src=None):
    item = OD.child(parent["id"], name)
    if item is not None and (item["folder"] or behavior == "fail"):
        raise OD_EXISTS
    created = item is None
    if created:
        item = OD.add(parent, name, False)
    OD.write(item, data=data, src=src, cmtime=cmtime)
    return (201 if created else 200), od_item(item), {}


def od_session_start(h, parent, name, body):
    meta = json.loads(body or b"{}").get("item") or {}
    behavior = meta.get("@microsoft.graph.conflictBehavior", "replace")
    existing = OD.child(parent["id"], name)
    if existing is not None and (existing["folder"] or behavior == "fail"):
        raise OD_EXISTS
    cmtime = checked_time((meta.get("fileSystemInfo") or {}).get("lastModifiedDateTime"))
    sid = new_session("onedrive", parent=parent["id"], name=name, behavior=behavior, cmtime=cmtime)
    return 200, {"uploadUrl": h.base + "/graph.microsoft.com/upload-session/" + sid,
                 "expirationDateTime": iso(now_ms() + 86_400_000), "nextExpectedRanges": ["0-"]}, {}


def od_session_put(h, method, sid, body):
    # The uploadUrl itself stands for the upload; it takes no token.
    session = SESSIONS.get(sid)
    if session is None or session["provider"] != "onedrive":
        raise od_error(404, "itemNotFound", "Upload session not found.")
    error = od_error(416, "invalidRange", "Expected a range from byte %d." % session["received"])
    if method != "PUT":
        raise error
    total = append_range(h, session, body, error)
    if session["received"] < total:
        return 202, {"expirationDateTime": iso(now_ms() + 86_400_000),
                     "nextExpectedRanges": ["%d-" % session["received"]]}, {}
    del SESSIONS[sid]
    return od_commit(OD.items[session["parent"]], session["name"], session["behavior"], session["cmtime"], src=session["file"])


OD_ADDRESS = re.compile(
    r"/v1\.0/me/drive/(?:root|items/([^/:]+))(?::/?([^:]*):?)?(/children|/content|/createUploadSession)?")


def graph(h, method, path, body):
    m = re.fullmatch(r"/upload-session/([\w-]+)", path)
    if m:
        return od_session_put(h, method, m.group(1), body)
    if not TOKENS.valid("onedrive", h.headers.get("Authorization", "")):
        raise od_error(401, "InvalidAuthenticationToken", "Access token is empty or invalid.")
    if method == "GET" and path == "/v1.0/me":
        return 200, {"id": "cloud-stub", "displayName": DISPLAY_NAME, "mail": EMAIL,
                     "userPrincipalName": EMAIL}, {}
    m = OD_ADDRESS.fullmatch(path)
    if m is None:
        raise od_error(400, "invalidRequest", "Unsupported request: %s" % path)
    item = OD.items.get(unquote(m.group(1))) if m.group(1) else OD.items["root"]
    if item is None:
        raise od_error(404, "itemNotFound", "The resource could not be found.")
    action = m.group(3) or ""
    # Writes by path make the missing folders; the last name may be new.
    writing = (method, action) in (("PUT", "/content"), ("POST", "/createUploadSession"))
    names = [unquote(p) for p in (m.group(2) or "").split("/") if p]
    parent = OD.items.get(item["parent"]) if item["parent"] else None
    name = item["name"]
    for k, name in enumerate(names):
        if not item["folder"]:
            raise od_error(409, "nameAlreadyExists", "A file stands where a folder is needed.")
        parent, item = item, OD.child(item["id"], name)
        if item is None and not writing:
            raise od_error(404, "itemNotFound", "The resource could not be found.")
        if item is None and k < len(names) - 1:
            item = OD.add(parent, name, True)
        if item is None:
            break
    if writing and parent is None:
        raise od_error(400, "invalidRequest", "The root cannot be written.")
    if method == "PUT" and action == "/content":
        behavior = h.q.get("@microsoft.graph.conflictBehavior", "replace")
        return od_commit(parent, name, behavior, None, data=body)
    if method == "POST" and action == "/createUploadSession":
        return od_session_start(h, parent, name, body)
    if method == "GET" and action == "/content":
        return 200, OD.read(item), {"Content-Type": "application/octet-stream"}
    if method == "GET" and action == "/children":
        return od_list(h, item, path)
    if method == "POST" and action == "/children":
        return od_create_child(item, json.loads(body or b"{}"))
    if method == "GET" and action == "":
        return 200, od_item(item), {}
    if method == "PATCH" and action == "":
        modified = (json.loads(body or b"{}").get("fileSystemInfo") or {}).get("lastModifiedDateTime")
        item["cmtime"] = checked_time(modified) or item["cmtime"]
        OD.save()
        return 200, od_item(item), {}
    if method == "DELETE" and action == "" and parent is not None:
        OD.remove(item)
        return 204, b"", {}
    raise od_error(405, "invalidRequest", "Method not allowed.")


# Sign-in endpoints (the Microsoft ones with any tenant): (service, authorize or token).
SIGN_IN = {
    "GET www.dropbox.com/oauth2/authorize": ("dropbox", authorize),
    "POST api.dropboxapi.com/oauth2/token": ("dropbox", token),
    "GET accounts.google.com/o/oauth2/v2/auth": ("google", authorize),
    "POST oauth2.googleapis.com/token": ("google", token),
    "GET login.microsoftonline.com/oauth2/v2.0/authorize": ("onedrive", authorize),
    "POST login.microsoftonline.com/oauth2/v2.0/token": ("onedrive", token),
}
ROUTES = {
    "api.dropboxapi.com": lambda h, method, path, body: dropbox_call(h, method, path, body, True),
    "content.dropboxapi.com": lambda h, method, path, body: dropbox_call(h, method, path, body, False),
    "www.googleapis.com": google_api,
    "graph.microsoft.com": graph,
}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        url = urlsplit(self.path)
        parts = url.path.split("/", 2)
        host, path = parts[1] if len(parts) > 1 else "", "/" + (parts[2] if len(parts) > 2 else "")
        self.q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.base = "http://" + (self.headers.get("Host") or "127.0.0.1:%d" % self.server.server_port)
        body = self.read_body()
        tenantless = re.sub(r"^/[^/]+/oauth2/v2\.0/", "/oauth2/v2.0/", path)
        sign_in = SIGN_IN.get("%s %s%s" % (self.command, host, tenantless if "microsoft" in host else path))
        try:
            if sign_in is None and host not in ROUTES:
                raise HttpError(404, {"error": "not found: %s" % self.path})
            with LOCK:
                if sign_in is not None:
                    status, payload, headers = sign_in[1](self, sign_in[0], body)
                else:
                    status, payload, headers = ROUTES[host](self, self.command, path, body)
        except HttpError as e:
            status, payload, headers = e.reply
        except Exception as e:  # noqa: BLE001 - answered as a server error, the server goes on
            status, payload, headers = 500, {"error": repr(e)}, {}
        if not isinstance(payload, bytes):
            payload = json.dumps(payload).encode()
            headers = dict(headers, **{"Content-Type": "application/json"})
        self.send_response(status)
        for key, value in headers.items():
            self.send_header(key, value)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    do_POST = do_PUT = do_PATCH = do_DELETE = do_GET

    def read_body(self):
        length = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(length) if length else b""


def main():
    global DATA, DB, GD, OD, TOKENS
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description="Stand-in for Dropbox, Google Drive and OneDrive.")
    parser.add_argument("--port", type=int, default=8766)
    parser.add_argument("--data-dir", default=os.path.join(here, "build", "cloud"))
    args = parser.parse_args()
    DATA = os.path.abspath(args.data_dir)
    # Upload sessions live only as long as the server.
    shutil.rmtree(os.path.join(DATA, "sessions"), ignore_errors=True)
    os.makedirs(os.path.join(DATA, "sessions"))
    DB, GD, OD = (Store(os.path.join(DATA, name)) for name in ("dropbox", "googledrive", "onedrive"))
    TOKENS = Tokens(os.path.join(DATA, "tokens.json"))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("cloud stand-in on http://127.0.0.1:%d (data in %s)" % (args.port, DATA), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
