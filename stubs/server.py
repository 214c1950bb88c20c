#!/usr/bin/env python3
"""Stand-in for the Norbelix store server, which cannot be had here: a small working replacement
that computes every answer from catalog.json and serves the icons and APKs in files/.
Usage: python3 stubs/server.py [port]  (0, the default, takes a free port; the first line printed
is the base URL to give the app as -Dnorbelix.server=...)."""
import json, os, sys, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
VERSION = "1.0.0-stub"


def catalog():
    with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def absolute(self, path):
        return "http://%s%s" % (self.headers["Host"], path)

    def app_json(self, app):
        app = dict(app, icon=self.absolute(app["icon"]))
        android = dict(app["platforms"]["android"])
        size = os.path.getsize(os.path.join(HERE, android["url"].lstrip("/")))
        android.update(url=self.absolute(android["url"]), size="%.1f KB" % (size / 1024))
        app["platforms"] = {"android": android}
        return app

    def reply(self, status, body, ctype="application/json; charset=utf-8"):
        data = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def envelope(self, data=None, code=0, msg="ok", status=200):
        self.reply(status, {"code": code, "msg": msg, "data": data})

    def do_GET(self):
        path = self.path.split("?")[0]
        apps = catalog()
        if path == "/api/apps":
            self.envelope([self.app_json(a) for a in apps])
        elif path.startswith("/api/apps/"):
            found = [a for a in apps if a["id"] == path[len("/api/apps/"):]]
            if found:
                self.envelope(self.app_json(found[0]))
            else:
                self.envelope(code=404, msg="应用不存在")
        elif path == "/api/health":
            self.envelope({"time": int(time.time() * 1000), "version": VERSION, "status": "ok"})
        elif path.startswith("/files/") and ".." not in path and os.path.isfile(HERE + path):
            with open(HERE + path, "rb") as f:
                self.reply(200, f.read(), "application/vnd.android.package-archive"
                           if path.endswith(".apk") else "image/png")
        else:
            self.envelope(code=404, msg="not found", status=404)

    def do_POST(self):
        if self.path != "/api/check-update":
            return self.envelope(code=404, msg="not found", status=404)
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            version_code = int(req["versionCode"])
        except (ValueError, KeyError, TypeError):
            return self.envelope(code=400, msg="参数错误")
        if req.get("platform") != "android":
            return self.envelope(code=400, msg="不支持的平台")
        found = [a for a in catalog() if a["packageName"] == req.get("packageName")]
        if not found:
            return self.envelope(code=404, msg="应用不存在")
        latest = self.app_json(found[0])["platforms"]["android"]
        has_update = latest["versionCode"] > version_code
        self.envelope({"hasUpdate": has_update, "latestVersionCode": latest["versionCode"],
                       "latestVersionName": latest["versionName"], "url": latest["url"],
                       "changelog": latest["changelog"],
                       "forceUpdate": has_update and latest.get("forceUpdate", False)})

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()
