#!/usr/bin/env bash
# Makes a SoftHSM2 token (user PIN 1234) holding an RSA key and a self-signed signing certificate,
# for 008_gst's runs and tests. Usage: token.sh DIR; then export SOFTHSM2_CONF=DIR/softhsm2.conf
set -euo pipefail
dir=$(realpath -m "$1")
rm -rf "$dir" && mkdir -p "$dir/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
lib=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -1)
softhsm2-util --init-token --free --label gst --so-pin 5678 --pin 1234 > /dev/null
printf 'name = SoftHSM\nlibrary = %s\n' "$lib" > "$dir/p11.cfg"
"${KEYTOOL:-keytool}" -genkeypair -storetype PKCS11 -providerClass sun.security.pkcs11.SunPKCS11 -providerArg "$dir/p11.cfg" \
  -storepass 1234 -alias signer -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 365 \
  -dname "CN=Test Signer,SERIALNUMBER=ABCDE1234F,O=Test,C=IN" -ext KeyUsage=digitalSignature,nonRepudiation
