#!/usr/bin/env python3
"""Stand-in for Solr with its LTR module (not Solr): a small HTTP server for one core, with only the
endpoints that search-ltr's SolrClient calls. Feature stores and models are kept in memory.

    python3 stubs/solr.py PORT        serves http://localhost:PORT/solr/common
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

CORE = "/solr/common"
FEATURE_STORE = CORE + "/schema/feature-store"
MODEL_STORE = CORE + "/schema/model-store"

feature_stores = {}  # store name -> list of features
models = {}  # model name -> model


class SolrHandler(BaseHTTPRequestHandler):
    def answer(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        path = self.path.split("?")[0].rstrip("/")
        for base in (FEATURE_STORE, MODEL_STORE):
            if path == base:
                return base, None
            if path.startswith(base + "/"):
                return base, path[len(base) + 1:]
        return path, None

    def do_GET(self):
        base, name = self.route()
        if base == CORE + "/admin/ping":
            self.answer(200, {"status": "OK"})
        elif base == FEATURE_STORE and name is None:
            self.answer(200, {"featureStores": list(feature_stores)})
        elif base == FEATURE_STORE and name in feature_stores:
            self.answer(200, {"features": feature_stores[name]})
        elif base == MODEL_STORE and name is None:
            self.answer(200, {"models": list(models.values())})
        else:
            self.answer(404, {"error": {"msg": "not found: " + self.path}})

    def do_PUT(self):
        base, _ = self.route()
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
        items = body if isinstance(body, list) else [body]
        if base == FEATURE_STORE:
            for feature in items:
                store = feature_stores.setdefault(feature.get("store", "_DEFAULT_"), [])
                if any(f["name"] == feature["name"] for f in store):
                    return self.answer(400, {"error": {"msg": "feature already exists: " + feature["name"]}})
                store.append(feature)
        elif base == MODEL_STORE:
            for model in items:
                store = feature_stores.get(model.get("store", "_DEFAULT_"))
                if store is None:
                    return self.answer(400, {"error": {"msg": "missing feature store: " + model.get("store", "")}})
                known = {f["name"] for f in store}
                missing = [f["name"] for f in model["features"] if f["name"] not in known]
                if missing or model["name"] in models:
                    return self.answer(400, {"error": {"msg": "invalid model: " + model["name"]}})
                models[model["name"]] = model
        else:
            return self.answer(404, {"error": {"msg": "not found: " + self.path}})
        self.answer(200, {"responseHeader": {"status": 0}})

    def do_DELETE(self):
        base, name = self.route()
        if base == FEATURE_STORE and name:
            feature_stores.pop(name, None)
        elif base == MODEL_STORE and name:
            models.pop(name, None)
        else:
            return self.answer(404, {"error": {"msg": "not found: " + self.path}})
        self.answer(200, {"responseHeader": {"status": 0}})


if __name__ == "__main__":
    ThreadingHTTPServer(("localhost", int(sys.argv[1])), SolrHandler).serve_forever()
