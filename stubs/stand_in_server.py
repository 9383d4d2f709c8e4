#!/usr/bin/env python3
"""STAND-IN for the outside servers the app talks to; not part of the app.

1. An internet radio station: each mount path (/dancehall, /reggae, /bashment by default) streams
   an audio file to every listener, in a loop at its own pace, and GET /7.html answers the station's
   status from its own state:
       <html><body>CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE</body></html>
2. A YouTube channel feed: GET /feeds/videos.xml?channel_id=ID answers an Atom feed, in the form of
   YouTube's public channel feeds, built from the video list it is given (--videos, JSON).

Start: python3 stubs/stand_in_server.py [--port 8000] [--audio FILE.wav] [--videos stubs/videos.json]
Without --audio it streams a tone that it makes itself (16-bit mono WAV).
"""
import argparse
import io
import json
import math
import os
import struct
import threading
import time
import wave
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape, quoteattr


def make_tone(seconds=5, rate=22050, frequency=440):
    """A WAV file of a tone, made here."""
    out = io.BytesIO()
    with wave.open(out, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(rate)
        w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * frequency * i / rate)))
                               for i in range(seconds * rate)))
    return out.getvalue()


class Station:
    def __init__(self, audio, title, max_listeners, mounts):
        self.audio = audio
        self.title = title
        self.max_listeners = max_listeners
        self.mounts = mounts
        self.lock = threading.Lock()
        self.current = 0
        self.peak = 0
        self.unique = set()
        with wave.open(io.BytesIO(audio)) as w:
            self.bytes_per_second = w.getframerate() * w.getsampwidth() * w.getnchannels()
            self.header_size = len(audio) - w.getnframes() * w.getsampwidth() * w.getnchannels()
        self.bitrate = self.bytes_per_second * 8 // 1000

    def status(self):
        with self.lock:
            fields = [self.current, 1, self.peak, self.max_listeners, len(self.unique), self.bitrate, self.title]
        return "<html><body>" + ",".join(str(f) for f in fields) + "</body></html>"

    def listen(self, handler):
        with self.lock:
            if self.current >= self.max_listeners:
                handler.send_error(503, "Station full")
                return
            self.current += 1
            self.peak = max(self.peak, self.current)
            self.unique.add(handler.client_address[0])
        try:
            handler.send_response(200)
            handler.send_header("Content-Type", "audio/wav")
            handler.send_header("icy-name", self.title)
            handler.end_headers()
            # One WAV header, then the samples again and again, a tenth of a second at a time.
            handler.wfile.write(self.audio[:self.header_size])
            samples = self.audio[self.header_size:]
            piece = self.bytes_per_second // 10
            position = 0
            while True:
                chunk = samples[position:position + piece]
                position = (position + piece) % len(samples)
                handler.wfile.write(chunk)
                time.sleep(0.1)
        except (BrokenPipeError, ConnectionResetError):
            pass
        finally:
            with self.lock:
                self.current -= 1


def atom_feed(channel_id, videos):
    entries = []
    for v in videos:
        entries.append(
            "<entry><id>yt:video:{id}</id><yt:videoId>{id}</yt:videoId><yt:channelId>{ch}</yt:channelId>"
            "<title>{title}</title><link rel=\"alternate\" href={link}/><published>{pub}</published>"
            "<updated>{pub}</updated><media:group><media:title>{title}</media:title>"
            "<media:content url={content} type=\"application/x-shockwave-flash\"/>"
            "<media:thumbnail url={thumb} width=\"480\" height=\"360\"/>"
            "<media:description>{desc}</media:description></media:group></entry>".format(
                id=escape(v["id"]), ch=escape(channel_id), title=escape(v.get("title", "")),
                link=quoteattr("https://www.youtube.com/watch?v=" + v["id"]), pub=escape(v.get("published", "")),
                content=quoteattr("https://www.youtube.com/v/" + v["id"]),
                thumb=quoteattr(v.get("thumbnail", "")), desc=escape(v.get("description", ""))))
    return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            "<feed xmlns:yt=\"http://www.youtube.com/xml/schemas/2015\" xmlns:media=\"http://search.yahoo.com/mrss/\""
            " xmlns=\"http://www.w3.org/2005/Atom\"><id>yt:channel:{ch}</id><yt:channelId>{ch}</yt:channelId>"
            "<title>{ch}</title>{entries}</feed>").format(ch=escape(channel_id), entries="".join(entries))


def make_handler(station, videos_file):
    class Handler(BaseHTTPRequestHandler):
        def do_GET(self):
            url = urlparse(self.path)
            if url.path == "/7.html":
                self.answer(200, "text/html", station.status())
            elif url.path.strip("/") in station.mounts:
                station.listen(self)
            elif url.path == "/feeds/videos.xml":
                channel = parse_qs(url.query).get("channel_id", ["channel"])[0]
                with open(videos_file, encoding="utf-8") as f:
                    videos = json.load(f)
                self.answer(200, "application/atom+xml; charset=UTF-8", atom_feed(channel, videos))
            else:
                self.send_error(404)

        def answer(self, code, content_type, text):
            body = text.encode("utf-8")
            self.send_response(code)
            self.send_header("Content-Type", content_type)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    parser.add_argument("--port", type=int, default=8000)
    parser.add_argument("--audio", help="a WAV file to stream; a tone made here when absent")
    parser.add_argument("--title", default="Stand-in tone", help="the song title the station reports")
    parser.add_argument("--max-listeners", type=int, default=100)
    parser.add_argument("--mounts", default="dancehall,reggae,bashment")
    parser.add_argument("--videos", default=os.path.join(here, "videos.json"))
    args = parser.parse_args()
    audio = open(args.audio, "rb").read() if args.audio else make_tone()
    station = Station(audio, args.title, args.max_listeners, args.mounts.split(","))
    server = ThreadingHTTPServer(("localhost", args.port), make_handler(station, args.videos))
    print("Stand-in station and feed on http://localhost:%d" % args.port)
    server.serve_forever()


if __name__ == "__main__":
    main()
