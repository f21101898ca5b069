# Stand-in for a Bamboo server's legacy REST API, for this client's tests and tries
import sys
import uuid
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qsl, urlsplit

names = dict(sorted(arg.split('=', 1) for arg in sys.argv[4:]))
plans = [k for k in names if '-' in k]
numbers = {}  # latest build numbers
tokens = set()


def items(tag, keys):
    return ''.join(f'<{tag}><name>{names[k]}</name><key>{k}</key></{tag}>' for k in keys)


def results(keys):
    return ''.join(f'<build><buildKey>{k}</buildKey><buildNumber>{numbers[k]}</buildNumber>'
                   '<buildState>Successful</buildState></build>' for k in keys if k in numbers)


def answer(method, q):
    build, project, auth = q.get('buildKey'), q.get('projectKey'), q.get('auth')
    if method == 'login':
        if [q.get('username'), q.get('password')] != sys.argv[2:4]:
            raise ValueError('Invalid username or password.')
        tokens.add(auth := uuid.uuid4().hex)
        return f'<auth>{auth}</auth>'
    if auth not in tokens:
        raise ValueError('Not logged in.')
    if {build, project} - {None, *names}:
        raise ValueError(f'Unknown key {build or project}.')
    if method == 'logout':
        tokens.remove(auth)
    if method in ('executeBuild', 'updateAndBuild'):
        numbers[build] = numbers.get(build, 0) + 1
    own = [k for k in plans if k.split('-')[0] == project]
    return {'listBuildNames': items('build', plans),
            'listProjectNames': items('project', [k for k in names if k not in plans]),
            'getProjectDetails': items('project', {project} & names.keys()),
            'getLatestBuildResults': results([build]),
            'getLatestBuildResultsForProject': results(own),
            'getLatestUserBuilds': results(plans)}.get(method, '')


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        try:
            body = f'<response>{answer(url.path[10:-7], dict(parse_qsl(url.query)))}</response>'
        except ValueError as error:
            body = f'<errors><error>{error}</error></errors>'
        self.send_response(200)
        self.end_headers()
        self.wfile.write(body.encode())


server = HTTPServer(('127.0.0.1', int(sys.argv[1])), Handler)
print(server.server_port, flush=True)
server.serve_forever()
