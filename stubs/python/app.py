"""Replacement of the app's bundled Python backend (module `app`), standard library only.

It serves the front end and the API that the app calls on 127.0.0.1:5177, keeping its data as
JSON files in the folder given to set_data_dir. A character's replies, memory and emotions would
come from a language model, which does not run here: a plain stand-in (reply_of, the memory and
emotions handlers) makes them from the character's name and the stored messages.

Input a user or a test writes into the data folder:
- proactive.json: [{"slug", "content", "epoch_ms"}], a character's message and when it is due;
- push.json: [{"slug", "title", "content"}], main-chat pushes waiting to be shown.
"""
import json
import os
import re
import threading
import time
import uuid
from http.server import SimpleHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORT = 5177
_state = {"data_dir": ".", "frontend_dir": ".", "token": None, "server": None}
_lock = threading.Lock()  # one request at a time touches the data files


def set_data_dir(path):
    _state["data_dir"] = path
    os.makedirs(path, exist_ok=True)


def set_frontend_dir(path):
    _state["frontend_dir"] = path


def set_api_token(token):
    _state["token"] = token


def start_server():
    if _state["server"] is None:
        server = ThreadingHTTPServer(("127.0.0.1", PORT), Handler)
        server.daemon_threads = True
        threading.Thread(target=server.serve_forever, daemon=True).start()
        _state["server"] = server


# ---------- storage ----------

def _path(name):
    return os.path.join(_state["data_dir"], name)


def load(name, default):
    try:
        with open(_path(name), encoding="utf-8") as f:
            return json.load(f)
    except (OSError, ValueError):
        return default


def save(name, value):
    with open(_path(name), "w", encoding="utf-8") as f:
        json.dump(value, f, ensure_ascii=False)


def now_ms():
    return int(time.time() * 1000)


class NotFound(Exception):
    pass


def skill(skills, slug):
    if slug not in skills:
        raise NotFound("没有这个角色: %s" % slug)
    return skills[slug]


def group(groups, group_id):
    if group_id not in groups:
        raise NotFound("没有这个群聊: %s" % group_id)
    return groups[group_id]


def make_slug(name, skills):
    base = re.sub(r"[^a-z0-9]+", "-", name.lower()).strip("-") or "agent-" + name.encode().hex()[:12]
    slug, n = base, 2
    while slug in skills:
        slug, n = "%s-%d" % (base, n), n + 1
    return slug


def reply_of(agent, message):
    # Stand-in for the language model: the character answers by name, echoing what was said.
    return "%s：我听到了，“%s”" % (agent["name"], message)


def add_chat(slug, role, content):
    chats = load("chats.json", {})
    entry = {"role": role, "content": content, "ts": str(now_ms()) + role[0]}
    chats.setdefault(slug, []).append(entry)
    save("chats.json", chats)
    return entry


AGENT_FIELDS = ("name", "avatar", "gender", "identity", "age", "tags", "appearance", "backstory", "setting")


# ---------- handlers: (method, path pattern) -> function(match, query, body) -> (code, json) ----------

def health(m, q, b):
    return 200, {"status": "ok"}


def list_skills(m, q, b):
    skills, chats = load("skills.json", {}), load("chats.json", {})
    items = []
    for slug, a in skills.items():
        last = chats.get(slug, [{}])[-1].get("content", "")
        items.append({"slug": slug, "name": a["name"], "avatar": a.get("avatar"), "gender": a.get("gender"),
                      "identity": a.get("identity"), "occupation": a.get("identity"), "subtitle": a.get("tags"),
                      "last_msg": last, "updated_at": a.get("updated_at")})
    return 200, {"skills": items}


def create_skill(m, q, b):
    skills = load("skills.json", {})
    if not b.get("name"):
        return 400, {"status": "error", "message": "name 不能为空"}
    slug = make_slug(b["name"], skills)
    skills[slug] = dict({k: b.get(k) for k in AGENT_FIELDS}, updated_at=str(now_ms()))
    save("skills.json", skills)
    return 200, {"status": "ok", "slug": slug, "message": "角色已创建"}


def update_skill(m, q, b):
    skills = load("skills.json", {})
    agent = skill(skills, m["slug"])
    agent.update({k: b[k] for k in AGENT_FIELDS if b.get(k) is not None}, updated_at=str(now_ms()))
    save("skills.json", skills)
    return 200, {"status": "ok", "slug": m["slug"], "message": "角色已更新"}


def delete_skill(m, q, b):
    skills = load("skills.json", {})
    skill(skills, m["slug"])
    del skills[m["slug"]]
    save("skills.json", skills)
    return 200, {"status": "ok"}


def skill_meta(m, q, b):
    a = skill(load("skills.json", {}), m["slug"])
    return 200, {"name": a["name"], "avatar": a.get("avatar"), "gender": a.get("gender"), "identity": a.get("identity"),
                 "occupation": a.get("identity"), "subtitle": a.get("tags"), "description": a.get("backstory")}


def skill_avatar(m, q, b):
    a = skill(load("skills.json", {}), m["slug"])
    return 200, {"status": "ok", "avatar": a.get("avatar")}


def chat_send(m, q, b):
    agent = skill(load("skills.json", {}), m["slug"])
    add_chat(m["slug"], "user", b.get("message", ""))
    reply = add_chat(m["slug"], "assistant", reply_of(agent, b.get("message", "")))
    pending = load("pending.json", {})
    pending[m["slug"]] = reply["content"]
    save("pending.json", pending)
    return 200, {"status": "ok", "message": "已发送", "content": reply["content"]}


def chat_pending(m, q, b):
    skill(load("skills.json", {}), m["slug"])
    pending = load("pending.json", {})
    content = pending.pop(m["slug"], "")
    save("pending.json", pending)
    return 200, {"content": content, "done": True}


def chat_history(m, q, b):
    skill(load("skills.json", {}), m["slug"])
    return 200, {"status": "ok", "messages": load("chats.json", {}).get(m["slug"], [])}


def chat_delete(m, q, b):
    chats = load("chats.json", {})
    skill(load("skills.json", {}), m["slug"])
    kept = [e for e in chats.get(m["slug"], []) if not (e["ts"] == b.get("ts") and e["role"] == b.get("role"))]
    deleted = len(chats.get(m["slug"], [])) - len(kept)
    chats[m["slug"]] = kept
    save("chats.json", chats)
    return (200, {"status": "ok"}) if deleted else (404, {"status": "error", "message": "没有这条消息"})


def chat_emotions(m, q, b):
    # Stand-in for the model's emotion reading: a message with "!" or "开心" reads as happy.
    skill(load("skills.json", {}), m["slug"])
    result = {"ai": {}, "user": {}}
    for e in load("chats.json", {}).get(m["slug"], []):
        happy = "!" in e["content"] or "开心" in e["content"]
        side = "user" if e["role"] == "user" else "ai"
        day = time.strftime("%Y-%m-%d", time.localtime(int(e["ts"][:-1]) / 1000))
        result[side].setdefault(day, []).append(
            {"emotion": "happy" if happy else "calm", "label": "开心" if happy else "平静", "ts": e["ts"]})
    return 200, result


def private_chat(m, q, b):
    agent = skill(load("skills.json", {}), b.get("slug"))
    add_chat(b["slug"], "user", b.get("message", ""))
    reply = add_chat(b["slug"], "assistant", reply_of(agent, b.get("message", "")))
    return 200, {"status": "ok", "content": reply["content"]}


def memory_get(m, q, b):
    # Stand-in for the model's memory: what the user told the character since the last clear.
    agent = skill(load("skills.json", {}), q.get("slug"))
    since = load("memory.json", {}).get(q["slug"], "")
    said = [e["content"] for e in load("chats.json", {}).get(q["slug"], []) if e["role"] == "user" and e["ts"] > since]
    memory = "；".join(said)
    return 200, {"status": "ok", "memory": memory, "content": "%s记得：%s" % (agent["name"], memory or "还没有")}


def memory_clear(m, q, b):
    skill(load("skills.json", {}), q.get("slug"))
    cleared = load("memory.json", {})
    cleared[q["slug"]] = str(now_ms()) + "~"
    save("memory.json", cleared)
    return 200, {"status": "ok"}


def group_list(m, q, b):
    items = []
    for gid, g in load("groups.json", {}).items():
        items.append({"group_id": gid, "name": g["name"], "avatar": None, "created_at": g["created_at"],
                      "member_count": len(g["members"]),
                      "last_msg": g["messages"][-1]["content"] if g["messages"] else ""})
    return 200, {"groups": items}


def group_create(m, q, b):
    groups = load("groups.json", {})
    gid = uuid.uuid4().hex[:12]
    groups[gid] = {"name": b.get("name") or "群聊", "created_at": str(now_ms()), "members": [], "messages": []}
    save("groups.json", groups)
    return 200, {"status": "ok", "group_id": gid, "name": groups[gid]["name"], "message": "群聊已创建"}


def group_members(m, q, b):
    g, skills = group(load("groups.json", {}), q.get("group_id")), load("skills.json", {})
    members = [{"slug": s, "name": skills[s]["name"], "avatar": skills[s].get("avatar"),
                "identity": skills[s].get("identity")} for s in g["members"] if s in skills]
    return 200, {"group_id": q["group_id"], "name": g["name"], "members": members}


def group_history(m, q, b):
    return 200, group(load("groups.json", {}), q.get("group_id"))["messages"]


def group_change(change):
    def handler(m, q, b):
        groups = load("groups.json", {})
        g = group(groups, b.get("group_id"))
        change(groups, g, b)
        save("groups.json", groups)
        return 200, {"status": "ok"}
    return handler


def add_member(groups, g, b):
    skill(load("skills.json", {}), b.get("slug"))
    if b["slug"] not in g["members"]:
        g["members"].append(b["slug"])


def remove_member(groups, g, b):
    if b.get("slug") not in g["members"]:
        raise NotFound("不在群里: %s" % b.get("slug"))
    g["members"].remove(b["slug"])


def group_send(m, q, b):
    groups, skills = load("groups.json", {}), load("skills.json", {})
    g = group(groups, b.get("group_id"))
    text = b.get("message", "")
    user = {"role": "user", "sender": "我", "sender_avatar": None, "content": text, "ts": str(now_ms()),
            "reply_to": None, "reply_content": None}
    g["messages"].append(user)
    speakers = [b["mention"]] if b.get("mention") in g["members"] else g["members"]
    replies = []
    for slug in speakers:
        agent = skills.get(slug)
        if agent:
            content = reply_of(agent, text)
            g["messages"].append({"role": "assistant", "sender": agent["name"], "sender_avatar": agent.get("avatar"),
                                  "content": content, "ts": str(now_ms()), "reply_to": "我", "reply_content": text})
            replies.append(content)
    save("groups.json", groups)
    return 200, {"status": "ok", "message": "\n".join(replies)}


def user_profile(m, q, b):
    profile = {"accountId": "local", "name": "我", "avatar": None, "bio": "", "gender": None, "credits": 0}
    profile.update(load("profile.json", {}))
    return 200, profile


def active_model_get(m, q, b):
    return 200, {"model_id": load("model.json", {}).get("model_id", "default")}


def active_model_set(m, q, b):
    if not b.get("model_id"):
        return 400, {"status": "error", "message": "model_id 不能为空"}
    save("model.json", {"model_id": b["model_id"]})
    return 200, {"status": "ok", "model_id": b["model_id"]}


def settings(m, q, b):
    values = {"theme": "light", "font_size": 16, "context_rounds": 20, "notify_on_reply": True,
              "thinking_style": "normal", "background": None, "bubble_style": None, "wan_model": None}
    values.update(load("settings.json", {}))
    return 200, values


def proactive_alarms(m, q, b):
    now = now_ms()
    alarms = [{"slug": e["slug"], "epoch_ms": e["epoch_ms"]} for e in load("proactive.json", [])
              if e.get("epoch_ms", 0) > now]
    return 200, {"alarms": alarms}


def proactive_collect(m, q, b):
    entries, skills, now = load("proactive.json", []), load("skills.json", {}), now_ms()
    messages = []
    for e in entries:
        if e.get("collected") or e.get("epoch_ms", 0) > now:
            continue
        e["collected"] = True
        agent = skills.get(e.get("slug"), {})
        name = agent.get("name", e.get("slug", ""))
        messages.append({"msg_id": "%s-%s" % (e.get("slug"), e.get("epoch_ms")), "slug": e.get("slug"),
                         "name": name, "title": name or "故人", "content": e.get("content")})
    save("proactive.json", entries)
    return 200, {"messages": messages}


def push_pending(m, q, b):
    messages = load("push.json", [])
    save("push.json", [])
    return 200, {"messages": messages}


ROUTES = [
    ("GET", r"/api/health", health),
    ("GET", r"/api/skills", list_skills),
    ("POST", r"/api/skills", create_skill),
    ("PUT", r"/api/skills/(?P<slug>[^/]+)", update_skill),
    ("DELETE", r"/api/skills/(?P<slug>[^/]+)", delete_skill),
    ("GET", r"/api/skills/(?P<slug>[^/]+)/meta", skill_meta),
    ("GET", r"/api/skills/(?P<slug>[^/]+)/avatar", skill_avatar),
    ("POST", r"/api/chat/(?P<slug>[^/]+)/send", chat_send),
    ("GET", r"/api/chat/(?P<slug>[^/]+)/pending", chat_pending),
    ("GET", r"/api/chat/(?P<slug>[^/]+)/history", chat_history),
    ("POST", r"/api/chat/(?P<slug>[^/]+)/delete", chat_delete),
    ("GET", r"/api/chat/(?P<slug>[^/]+)/emotions", chat_emotions),
    ("POST", r"/api/agent_chat/private_chat", private_chat),
    ("GET", r"/api/agent_chat/memory", memory_get),
    ("DELETE", r"/api/agent_chat/memory", memory_clear),
    ("GET", r"/api/groupchat/list", group_list),
    ("POST", r"/api/groupchat/create", group_create),
    ("GET", r"/api/groupchat/members", group_members),
    ("GET", r"/api/groupchat/history", group_history),
    ("DELETE", r"/api/groupchat/delete", group_change(lambda groups, g, b: groups.pop(b["group_id"]))),
    ("POST", r"/api/groupchat/rename", group_change(lambda groups, g, b: g.update(name=b.get("name") or g["name"]))),
    ("POST", r"/api/groupchat/add_member", group_change(add_member)),
    ("POST", r"/api/groupchat/remove_member", group_change(remove_member)),
    ("POST", r"/api/groupchat/send", group_send),
    ("GET", r"/api/user/profile", user_profile),
    ("GET", r"/api/user/active-model", active_model_get),
    ("PUT", r"/api/user/active-model", active_model_set),
    ("GET", r"/api/settings", settings),
    ("GET", r"/api/proactive/alarms", proactive_alarms),
    ("GET", r"/api/proactive/collect", proactive_collect),
    ("GET", r"/api/push/pending", push_pending),
]


class Handler(SimpleHTTPRequestHandler):
    def __init__(self, *args, **kwargs):
        super().__init__(*args, directory=_state["frontend_dir"], **kwargs)

    def log_message(self, *args):
        pass

    def api(self, method):
        url = urlparse(self.path)
        if not url.path.startswith("/api/"):
            return super().do_GET() if method == "GET" else self.answer(405, {"status": "error"})
        token = self.headers.get("X-Guren-Token")
        if token is not None and token != _state["token"]:
            return self.answer(401, {"status": "error", "message": "token 不对"})
        length = int(self.headers.get("Content-Length") or 0)
        body = json.loads(self.rfile.read(length) or b"{}") if length else {}
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        for verb, pattern, handler in ROUTES:
            match = re.fullmatch(pattern, url.path)
            if verb == method and match:
                try:
                    with _lock:
                        return self.answer(*handler(match.groupdict(), query, body))
                except NotFound as e:
                    return self.answer(404, {"status": "error", "message": str(e)})
        self.answer(404, {"status": "error", "message": "没有这个接口"})

    def answer(self, code, value):
        data = json.dumps(value, ensure_ascii=False).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.api("GET")

    def do_POST(self):
        self.api("POST")

    def do_PUT(self):
        self.api("PUT")

    def do_DELETE(self):
        self.api("DELETE")
