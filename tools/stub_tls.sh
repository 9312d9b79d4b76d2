#!/bin/sh
# Makes the stub server's TLS material with the JDK's keytool (run by the build in generate-test-resources):
# a private test CA, a server key with a CA-signed certificate naming every stub host (SANs), server.p12
# (key + chain, for the server) and truststore.p12 (the CA only, for the test JVM's javax.net.ssl.trustStore).
# Nothing of it is committed. Skipped while the SAN list is unchanged.
# Usage: stub_tls.sh DIR SAN_LIST [KEYTOOL]    (password: changeit)
set -e
dir=$1; san=$2; keytool=${3:-keytool}
if [ -f "$dir/truststore.p12" ] && [ -f "$dir/server.p12" ] && [ "$(cat "$dir/san.txt" 2>/dev/null)" = "$san" ]; then
  exit 0
fi
rm -rf "$dir"; mkdir -p "$dir"; cd "$dir"
k() { out=$("$keytool" "$@" 2>&1) || { echo "keytool $1: $out" >&2; exit 1; }; }
k -genkeypair -keystore ca.p12 -storetype PKCS12 -storepass changeit -alias ca -keyalg EC -groupname secp256r1 \
  -dname "CN=Stub test CA" -ext bc:c -ext ku:c=keyCertSign,cRLSign -validity 3650
k -exportcert -keystore ca.p12 -storepass changeit -alias ca -rfc -file ca.pem
k -genkeypair -keystore server.p12 -storetype PKCS12 -storepass changeit -alias server -keyalg EC -groupname secp256r1 \
  -dname "CN=stub server" -validity 3650
k -certreq -keystore server.p12 -storepass changeit -alias server -file server.csr
k -gencert -keystore ca.p12 -storepass changeit -alias ca -infile server.csr -outfile server.pem -rfc -validity 3650 \
  -ext "SAN=$san" -ext eku=serverAuth -ext ku:c=digitalSignature
# the CA first, so that the signed reply is accepted into the key entry's chain
k -importcert -keystore server.p12 -storepass changeit -alias ca -file ca.pem -noprompt
k -importcert -keystore server.p12 -storepass changeit -alias server -file server.pem
k -importcert -keystore truststore.p12 -storetype PKCS12 -storepass changeit -alias stub-ca -file ca.pem -noprompt
rm -f ca.p12 server.csr server.pem
printf '%s' "$san" > san.txt
echo "[stub-tls] test CA and server certificate written to $dir"
