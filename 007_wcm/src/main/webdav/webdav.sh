#!/bin/sh
# Starts or stops the WebDAV server for the WebDAV suites, the crawler, the WebDAV client and DocApplet:
# Debian's apache2 with mod_dav, config httpd.conf beside this script, listening on 127.0.0.1 only.
#   webdav.sh start PORT DIR [APPLETS]  serves DIR/dav at http://127.0.0.1:PORT/ (WebDAV) and
#                                  APPLETS (default DIR/applets) at /applets/; run files in DIR/run;
#                                  prints the pid
#   webdav.sh seed PORT PATH       creates the collection PATH (e.g. /wcm/docs/test) and its
#                                  parents, and sets on it the dead property
#                                  {http://torberel.com/xmlns/cm/webdav}repository (DAV:href to its
#                                  parent, the repository), which the compliance suite asks for
#                                  (uses curl)
#   webdav.sh links PORT PATH      sets on the collection PATH and every collection below it the
#                                  property {http://torberel.com/xmlns/cm}embedded-links: its
#                                  members as DAV:href and as xs:string resource ids (paths below
#                                  PATH's parent), which the crawler and the crawl load tests
#                                  follow; run it after the tree is made or changed (uses python3)
#   webdav.sh stop DIR             stops the server started for DIR (by the pid in DIR/run)
set -e
here=$(cd "$(dirname "$0")" && pwd)
cmd=$1
case "$cmd" in
start)
    port=$2; dir=$(mkdir -p "$3" && cd "$3" && pwd); applets=${4:-$dir/applets}
    mkdir -p "$dir/dav" "$dir/run" "$applets"
    # the CGI that answers SEARCH and REPORT runs from the run folder
    cp "$here/webdav.py" "$dir/run/" && chmod 755 "$dir/run/webdav.py"
    applets=$(cd "$applets" && pwd)
    # the served folder belongs to www-data (apache2 serves as that user, never as root)
    if [ "$(id -u)" = 0 ]; then chown -R www-data:www-data "$dir/dav" "$dir/run"; fi
    DAV_PORT=$port DAV_ROOT=$dir/dav DAV_RUN=$dir/run DAV_APPLETS=$applets \
        /usr/sbin/apache2 -f "$here/httpd.conf" -k start
    # wait until the pid file is written
    i=0
    while [ ! -s "$dir/run/httpd.pid" ] && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
    cat "$dir/run/httpd.pid"
    ;;
seed)
    # every collection on the way, then the property on the last one
    p=""
    for seg in $(echo "$3" | tr '/' ' '); do
        p="$p/$seg"
        curl -s -o /dev/null -X MKCOL "http://127.0.0.1:$2$p"
    done
    curl -s -o /dev/null -f -X PROPPATCH -H 'Content-Type: text/xml' --data-binary \
        "<propertyupdate xmlns='DAV:'><set><prop><repository xmlns='http://torberel.com/xmlns/cm/webdav'><href xmlns='DAV:'>${p%/*}/</href></repository></prop></set></propertyupdate>" \
        "http://127.0.0.1:$2$p"
    ;;
links)
    python3 "$here/webdav.py" links "http://127.0.0.1:$2$3"
    ;;
stop)
    dir=$(cd "$2" && pwd)
    pid=$(cat "$dir/run/httpd.pid")
    kill "$pid"
    # wait until it is gone
    i=0
    while kill -0 "$pid" 2>/dev/null && [ $i -lt 50 ]; do sleep 0.1; i=$((i+1)); done
    ;;
*)
    echo "usage: $0 start PORT DIR [APPLETS] | seed PORT PATH | links PORT PATH | stop DIR" >&2
    exit 2
    ;;
esac
