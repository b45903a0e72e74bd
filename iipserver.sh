#!/bin/bash
# Runs the real IIP image server (Debian's iipimage-server under lighttpd) on 127.0.0.1 and a free
# port, serving pyramid TIFFs with 64x64 JPEG tiles that vips makes in target/iip.
#   ./iipserver.sh start [IMAGE ...]  makes NAME.tif of each image NAME.ext (given none, the sample
#                                     panorama sample.tif), starts the server, prints its URL
#   ./iipserver.sh stop               stops it
#   ./iipserver.sh test               starts it with the test panoramas, runs the tests, stops it
set -e
cd "$(dirname "$0")"
dir=$PWD/target/iip
mkdir -p "$dir"

# sample NAME WIDTH HEIGHT: a 2:1 panorama whose colour tells where one looks: red, lime, blue
# and yellow for the quarters of longitude from 0, white above 60 degrees, black below -60,
# grey lines every 22.5 degrees
sample() {
    [ -f "$dir/$1.tif" ] && return
    local w=$2 h=$3 q=$(($2 / 4)) lines=
    for ((x = 0; x < w; x += w / 16)); do lines+=" line $x,0 $x,$h"; done
    for ((y = 0; y < h; y += h / 8)); do lines+=" line 0,$y $w,$y"; done
    convert -size "${w}x$h" xc:red -fill lime -draw "rectangle $q,0 $((2 * q - 1)),$h" \
        -fill blue -draw "rectangle $((2 * q)),0 $((3 * q - 1)),$h" \
        -fill yellow -draw "rectangle $((3 * q)),0 $w,$h" \
        -fill white -draw "rectangle 0,0 $w,$((h / 6 - 1))" \
        -fill black -draw "rectangle 0,$((h * 5 / 6)) $w,$h" \
        -stroke gray -draw "$lines" "$dir/$1.png"
    pyramid "$dir/$1.png" "$1"
}

pyramid() {
    vips tiffsave "$1" "$dir/$2.tif" --tile --pyramid --tile-width 64 --tile-height 64 --compression jpeg
}

stop() {
    [ -f "$dir/lighttpd.pid" ] && kill "$(cat "$dir/lighttpd.pid")" 2>/dev/null || true
    rm -f "$dir/lighttpd.pid"
}

start() {
    stop
    for ((port = 20000 + RANDOM % 20000, tries = 0; tries < 20; port++, tries++)); do
        (: </dev/tcp/127.0.0.1/$port) 2>/dev/null && continue
        cat >"$dir/lighttpd.conf" <<EOF
server.document-root = "$dir"
server.bind = "127.0.0.1"
server.port = $port
server.pid-file = "$dir/lighttpd.pid"
server.errorlog = "$dir/lighttpd.log"
server.modules = ("mod_fastcgi")
fastcgi.server = ("/iipsrv" => (( "bin-path" => "/usr/lib/iipimage-server/iipsrv.fcgi",
    "socket" => "$dir/iipsrv.sock", "check-local" => "disable",
    "bin-environment" => ("FILESYSTEM_PREFIX" => "$dir/", "LOGFILE" => "$dir/iipsrv.log") )))
EOF
        if lighttpd -f "$dir/lighttpd.conf"; then
            echo "http://127.0.0.1:$port/iipsrv"
            return
        fi
    done
    echo "lighttpd did not start" >&2
    return 1
}

case "$1" in
start)
    shift
    [ $# = 0 ] && sample sample 8192 4096
    for image; do
        name=$(basename "$image")
        pyramid "$image" "${name%.*}"
    done
    start
    ;;
stop)
    stop
    ;;
test)
    sample sample 8192 4096
    sample small 1500 750
    sample narrow 400 200
    url=$(start)
    status=0
    IIP_URL=$url mvn -B verify || status=$?
    stop
    exit $status
    ;;
*)
    sed -n '2,7p' "$0"
    exit 2
    ;;
esac
