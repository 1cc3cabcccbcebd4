#!/bin/sh
# Stand-in for the blog's WordPress site (blog.reimu.net can't be had here): makes the TLS material
# for stubs/blog/server.py.
#   make-cert.sh OUTDIR
# writes OUTDIR/blog-key.pem, OUTDIR/blog-cert.pem (self-signed, subjectAltName DNS:blog.reimu.net,
# 10 years) and OUTDIR/truststore.p12 (PKCS12, password "changeit", holding that certificate).
# Does nothing when the three files exist.
set -eu
OUT=${1:?usage: make-cert.sh OUTDIR}
HOST=blog.reimu.net
KEY="$OUT/blog-key.pem"
CERT="$OUT/blog-cert.pem"
STORE="$OUT/truststore.p12"
PASS=changeit

if [ -s "$KEY" ] && [ -s "$CERT" ] && [ -s "$STORE" ]; then
    exit 0
fi
mkdir -p "$OUT"
rm -f "$KEY" "$CERT" "$STORE"
log=$(openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 3650 \
    -keyout "$KEY" -out "$CERT" -subj "/CN=$HOST" \
    -addext "subjectAltName=DNS:$HOST" 2>&1) || { echo "$log" >&2; exit 1; }
log=$(keytool -importcert -noprompt -alias "$HOST" -file "$CERT" \
    -keystore "$STORE" -storetype PKCS12 -storepass "$PASS" 2>&1) || { echo "$log" >&2; exit 1; }
echo "made $CERT, $KEY and $STORE"
