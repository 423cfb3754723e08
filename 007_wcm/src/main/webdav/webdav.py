#!/usr/bin/python3
# What the WebDAV server (httpd with mod_dav) lacks and the crawler, the load tests and sqlbench
# ask for, computed from the served tree and its properties through the server's own PROPFIND:
#   as a CGI (httpd.conf routes SEARCH and REPORT to it; webdav.sh copies it to the run folder):
#     SEARCH   DAV:basicsearch: select prop, scope href and depth, a where clause of DAV:and,
#              DAV:gte and DAV:lte on a property and a literal (numbers compare as numbers);
#              answers the resources in scope that match, with the selected properties
#     REPORT   {http://torberel.com/xmlns/cm/webdav}expand-property: the named properties of the
#              restrict-to hrefs within the request's Depth; any other report is 501, as httpd
#              answers it
#   as the command "webdav.py links URL" (webdav.sh links): sets on the collection URL and every
#   collection below it {http://torberel.com/xmlns/cm}embedded-links, its members, as DAV:href
#   (paths) and as xs:string (resource ids: the decoded paths below URL's parent)
import http.client
import os
import sys
from urllib.parse import unquote, urljoin, urlsplit
from xml.dom import minidom
from xml.sax.saxutils import escape, quoteattr

DAV = 'DAV:'
WD = 'http://torberel.com/xmlns/cm/webdav'
CM = 'http://torberel.com/xmlns/cm'
XS = 'http://www.w3.org/2001/XMLSchema'


class Refused(Exception):
    def __init__(self, status, text):
        Exception.__init__(self, text)
        self.status = status


def elements(node):
    return [n for n in node.childNodes if n.nodeType == n.ELEMENT_NODE]


def child(node, ns, name):
    for n in elements(node):
        if n.namespaceURI == ns and n.localName == name:
            return n
    return None


def text(node):
    return ''.join(n.data for n in node.childNodes if n.nodeType in (n.TEXT_NODE, n.CDATA_SECTION_NODE))


def drop(node):
    """Removes node and the line break after it."""
    after = node.nextSibling
    if after is not None and after.nodeType == after.TEXT_NODE and not after.data.strip():
        node.parentNode.removeChild(after)
    node.parentNode.removeChild(node)


def request(port, method, path, depth, body):
    conn = http.client.HTTPConnection('127.0.0.1', port)
    conn.request(method, path, body.encode('utf-8'), {'Depth': depth, 'Content-Type': 'text/xml; charset="utf-8"'})
    resp = conn.getresponse()
    data = resp.read()
    conn.close()
    if resp.status != 207:
        raise Refused('%d %s' % (resp.status, resp.reason), data.decode('utf-8', 'replace'))
    return minidom.parseString(data)


def propfind(port, path, depth, names):
    prop = ''.join('<%s xmlns=%s/>' % (local, quoteattr(ns)) for ns, local in names)
    return request(port, 'PROPFIND', path, depth, "<propfind xmlns='DAV:'><prop>" + prop + '</prop></propfind>')


def found(response):
    """The properties a PROPFIND response element reports with 200, by (namespace, name)."""
    props = {}
    for ps in elements(response):
        st = child(ps, DAV, 'status')
        if ps.localName == 'propstat' and st is not None and ' 200 ' in text(st):
            for p in elements(child(ps, DAV, 'prop')):
                props[(p.namespaceURI or '', p.localName)] = p
    return props


def matches(expr, props):
    if expr.namespaceURI == DAV and expr.localName == 'and':
        return all(matches(e, props) for e in elements(expr))
    if expr.namespaceURI == DAV and expr.localName in ('gte', 'lte'):
        prop = elements(child(expr, DAV, 'prop'))[0]
        p = props.get((prop.namespaceURI or '', prop.localName))
        if p is None:
            return False
        a, b = text(p).strip(), text(child(expr, DAV, 'literal')).strip()
        try:
            a, b = float(a), float(b)
        except ValueError:
            pass
        return a >= b if expr.localName == 'gte' else a <= b
    raise Refused('422 Unprocessable Entity', 'not supported in the where clause: ' + expr.localName)


def operands(expr):
    """The properties the where clause names."""
    if expr.localName == 'and':
        return [n for e in elements(expr) for n in operands(e)]
    prop = child(expr, DAV, 'prop')
    return [(p.namespaceURI or '', p.localName) for p in elements(prop)] if prop is not None else []


def search(port, uri, body):
    basic = child(body, DAV, 'basicsearch')
    if body.localName != 'searchrequest' or basic is None:
        raise Refused('422 Unprocessable Entity', 'only DAV:basicsearch is supported')
    for e in elements(basic):
        if e.localName not in ('select', 'from', 'where'):
            raise Refused('422 Unprocessable Entity', 'not supported: ' + e.localName)
    prop = child(child(basic, DAV, 'select'), DAV, 'prop')
    scope = child(child(basic, DAV, 'from'), DAV, 'scope')
    if prop is None or scope is None:
        raise Refused('422 Unprocessable Entity', 'a select of DAV:prop and a DAV:scope are needed')
    select = [(p.namespaceURI or '', p.localName) for p in elements(prop)]
    where = child(basic, DAV, 'where')
    where = elements(where)[0] if where is not None else None
    names = select + [n for n in (operands(where) if where is not None else []) if n not in select]
    depth = child(scope, DAV, 'depth')
    path = urlsplit(urljoin(uri, text(child(scope, DAV, 'href')).strip())).path
    doc = propfind(port, path, text(depth).strip() if depth is not None else 'infinity', names)
    for r in doc.documentElement.getElementsByTagNameNS(DAV, 'response'):
        props = found(r)
        if where is not None and not matches(where, props):
            drop(r)
            continue
        # only the selected properties are answered
        for ps in [child(e, DAV, 'prop') for e in elements(r) if e.localName == 'propstat']:
            for p in elements(ps):
                if (p.namespaceURI or '', p.localName) not in select:
                    drop(p)
            if not elements(ps):
                drop(ps.parentNode)
    return doc


def report(port, uri, depth, body):
    if body.namespaceURI != WD or body.localName != 'expand-property':
        raise Refused('501 Not Implemented', 'REPORT not supported for current URL.')
    names = [(p.getAttribute('namespace') or DAV, p.getAttribute('name')) for p in elements(body) if p.localName == 'property']
    restrict = child(body, WD, 'restrict-to')
    # each answer names its href as the request did
    paths = dict((unquote(p).rstrip('/'), p) for p in (urlsplit(text(h).strip()).path for h in elements(restrict)))
    doc = propfind(port, urlsplit(uri).path, depth, names)
    for r in doc.documentElement.getElementsByTagNameNS(DAV, 'response'):
        href = child(r, DAV, 'href')
        p = paths.get(unquote(text(href).strip()).rstrip('/'))
        if p is None:
            drop(r)
        else:
            href.replaceChild(doc.createTextNode(p), href.firstChild)
    return doc


def cgi():
    method = os.environ['REQUEST_METHOD']
    uri = os.environ['REQUEST_URI']
    port = int(os.environ['SERVER_PORT'])
    data = sys.stdin.buffer.read(int(os.environ.get('CONTENT_LENGTH') or 0))
    try:
        try:
            body = minidom.parseString(data).documentElement
        except Exception as ex:
            raise Refused('400 Bad Request', 'request body: %s' % ex)
        if method == 'SEARCH':
            doc = search(port, uri, body)
        else:
            doc = report(port, uri, os.environ.get('HTTP_DEPTH', '0'), body)
        out = 'Status: 207 Multi-Status\r\nContent-Type: text/xml; charset="utf-8"\r\n\r\n', doc.toxml('utf-8')
    except Refused as ex:
        out = 'Status: %s\r\nContent-Type: text/plain; charset="utf-8"\r\n\r\n' % ex.status, (str(ex) + '\n').encode('utf-8')
    sys.stdout.buffer.write(out[0].encode('ascii') + out[1])


def links(url):
    u = urlsplit(url)
    doc = propfind(u.port, u.path, 'infinity', [(DAV, 'resourcetype')])
    tree = []
    for r in doc.documentElement.getElementsByTagNameNS(DAV, 'response'):
        rt = found(r).get((DAV, 'resourcetype'))
        tree.append((text(child(r, DAV, 'href')).strip(), rt is not None and child(rt, DAV, 'collection') is not None))
    root = unquote(u.path).rstrip('/').rsplit('/', 1)[0]
    for c, collection in tree:
        if not collection:
            continue
        members = [h for h, x in tree if h != c and h.rstrip('/').rsplit('/', 1)[0] == c.rstrip('/')]
        value = ''.join("<D:href>%s</D:href>" % escape(h) for h in members)
        value += ''.join("<xs:string>%s</xs:string>" % escape(unquote(h).rstrip('/')[len(root):]) for h in members)
        request(u.port, 'PROPPATCH', c, '0', "<D:propertyupdate xmlns:D='DAV:'><D:set><D:prop><embedded-links xmlns='"
            + CM + "' xmlns:xs='" + XS + "'>" + value + '</embedded-links></D:prop></D:set></D:propertyupdate>')


if __name__ == '__main__':
    if len(sys.argv) == 3 and sys.argv[1] == 'links':
        links(sys.argv[2])
    else:
        cgi()
