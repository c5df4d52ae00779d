#!/usr/bin/env python3
"""Stand-in for the DHL and FedEx tracking web sites, which can't be had here.

Serves on 127.0.0.1 a DHL-like form at /dhl and a FedEx-like form at /fedex; their result pages
are computed from the posted numbers and shipments.csv beside this file.
Run: python3 stubs/scmtdecappgrabber/tracking_site.py [port]   (default 8096)
"""
import csv, datetime, os, re, sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "shipments.csv")
FORM = '<form method="post" action="{0}"><textarea name="{1}"></textarea><input type="submit" value="{2}"></form>'


def shipments(numbers):
    with open(DATA) as f:
        known = {r["number"]: r for r in csv.DictReader(line for line in f if not line.startswith("#"))}
    return [known[n] for n in numbers if n in known]


def day(r, fmt):
    return datetime.date.fromisoformat(r["date"]).strftime(fmt)


def row(cells, tag="td"):
    return "<tr>" + "".join("<%s>%s</%s>" % (tag, c, tag) for c in cells) + "</tr>"


def dhl(found):
    if not found:
        return "<p>Invalid Airwaybill</p>"
    out = ""
    for imp, title in ((True, "Port of Loading"), (False, "Port of Discharge")):
        rows = [r for r in found if (r["to"] == "HK") == imp]
        if rows:
            out += "<table>" + row("<b>%s</b>" % h for h in ("HWB", "Flight / Vehicle No.", "Date", "AWB / CCRN", title, "Pieces"))
            for r in rows:
                place = "%s, %s" % (r["port"], r["from"] if imp else r["to"])
                cells = (r["number"], r["flight_or_vrn"], day(r, "%d-%m-%Y"), r["awb"] or r["ccrn"], place, r["qty"])
                out += row("<b>%s</b>" % c for c in cells)
            out += "</table>"
    return out


def fedex(found):
    if not found:
        return "<p>Invalid tracking number</p>"
    heads = ("Tracking Number", "From / To", "Depart Date", "Air Waybill", "CCRN", "Port", "Mode", "Flight / Vehicle")
    tables = [[("Tracking results",)], [("Shipments found", len(found))], [("Air", "Road")]]
    for mode in ("Air", "Road"):
        rows = [("%s shipments" % mode,), heads]
        for r in (r for r in found if r["mode"] == mode):
            vehicle = r["flight_or_vrn"] if mode == "Air" else "TRUCK:" + r["flight_or_vrn"]
            rows.append(('<a href="#">%s</a>' % r["number"], "%s to %s" % (r["from"], r["to"]), day(r, "%b %d, %Y"),
                         r["awb"] or "Not Applicable", r["ccrn"] or "Not Applicable", r["port"], mode, vehicle))
        tables.append(rows)
    return '<div id="content">' + "".join("<table>" + "".join(map(row, t)) + "</table>" for t in tables) + "</div>"


class Handler(BaseHTTPRequestHandler):
    PAGES = {"/dhl": ("airbill", "Submit", dhl), "/fedex": ("tracknumbers", "Track", fedex)}

    def do_GET(self):
        page = self.PAGES.get(self.path)
        self.reply(page and FORM.format(self.path, *page[:2]))

    def do_POST(self):
        page = self.PAGES.get(self.path)
        if page:
            body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
            numbers = re.split(r"[\s,]+", parse_qs(body).get(page[0], [""])[0].strip())
            page = page[2](shipments(numbers))
        self.reply(page)

    def reply(self, body):
        if not body:
            return self.send_error(404)
        data = ("<html><body>%s</body></html>" % body).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/html; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8096), Handler).serve_forever()
