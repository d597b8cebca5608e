# Stand-in for the analytics API: prints each posted record with the path; 401 without an apiKey header.
import json, sys
from http.server import BaseHTTPRequestHandler, HTTPServer

class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers['Content-Length']))
        if not self.headers.get('apiKey'):
            self.send_response(401)
        else:
            for record in json.loads(body):
                print(self.path, json.dumps(record), flush=True)
            self.send_response(200)
        self.end_headers()

HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler).serve_forever()
