#!/usr/bin/env python3
"""Writes RES/values/public.xml: every resource that RES ships and the hand-written R.java names,
pinned to R.java's id, so that aapt gives each the id the code was compiled with."""
import os, re, sys

def read_ids(r_java):
    ids, kind = {}, None
    for line in open(r_java, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m:
            kind = m.group(1)
        m = re.search(r"static (?:final )?int (\w+) ?= ?(0x[0-9a-fA-F]+);", line)
        if m and kind:
            ids[(kind, m.group(1))] = m.group(2).lower()
    return ids

if sys.argv[1] == "--check":
    # every id of the hand-written R that aapt assigned must be the same
    hand, made = read_ids(sys.argv[2]), read_ids(sys.argv[3])
    bad = [f"R mismatch: {t}.{n}={v}, aapt assigned {made[(t, n)]}" for (t, n), v in hand.items()
           if (t, n) in made and made[(t, n)] != v]
    print("\n".join(bad), file=sys.stderr)
    sys.exit(1 if bad else 0)

r_java, res = sys.argv[1], sys.argv[2]
ids = read_ids(r_java)

shipped = set()
for d in sorted(os.listdir(res)):
    base = d.split("-")[0]
    for f in sorted(os.listdir(os.path.join(res, d))):
        path = os.path.join(res, d, f)
        if base != "values":
            shipped.add((base, f.split(".")[0]))
        if f.endswith(".xml"):
            text = open(path, encoding="utf-8").read()
            for t, n in re.findall(r'<(string|plurals|color|style|dimen|array|string-array|integer|bool)\s+name="([^"]+)"', text):
                shipped.add(({"string-array": "array"}.get(t, t), n))
            for n in re.findall(r'<item\s+name="([^"]+)"\s+type="id"', text):
                shipped.add(("id", n))

out = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
for (t, n) in sorted(shipped):
    rid = ids.get((t, n.replace(".", "_")))
    if rid:
        out.append(f'    <public type="{t}" name="{n}" id="{rid}"/>')
out.append("</resources>")
os.makedirs(os.path.join(res, "values"), exist_ok=True)
open(os.path.join(res, "values", "public.xml"), "w", encoding="utf-8").write("\n".join(out) + "\n")
