# Stand-in for a Bamboo server's legacy REST API, for the client's tests and tries
import sys
import uuid
from urllib.parse import parse_qsl
from wsgiref.simple_server import make_server

names = dict(sorted(arg.split('=', 1) for arg in sys.argv[4:]))
plans = [k for k in names if '-' in k]
numbers = {}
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
            'listProjectNames': items('project', sorted(names.keys() - plans)),
            'getProjectDetails': items('project', {project} & names.keys()),
            'getLatestBuildResults': results([build]),
            'getLatestBuildResultsForProject': results(own),
            'getLatestUserBuilds': results(plans)}.get(method, '')


def app(environ, start_response):
    query = dict(parse_qsl(environ['QUERY_STRING']))
    try:
        body = f'<response>{answer(environ["PATH_INFO"][10:-7], query)}</response>'
    except ValueError as error:
        body = f'<errors><error>{error}</error></errors>'
    start_response('200 OK', [])
    return [body.encode()]


server = make_server('127.0.0.1', int(sys.argv[1]), app)
print(server.server_port, flush=True)
server.serve_forever()
