#!/usr/bin/env bash
# Runs the 008_gst daemon as a user would: a SoftHSM2 token, Xvfb, SignerDaemon.main, then curl on
# 127.0.0.1; the PIN dialog is answered with xdotool. Needs softhsm2 opensc xvfb xdotool curl python3
# and `mvn -o -q install -pl 008_gst` done before. Writes its files under $WORK (default /tmp/gst-run).
set -euo pipefail
cd "$(dirname "$0")"
W=${WORK:-/tmp/gst-run}; rm -rf "$W"; mkdir -p "$W/home/.dscsigner"
mvn -o -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test > /dev/null
CP=target/classes:target/test-classes:$(cat target/cp.txt)
./token.sh "$W/token" > /dev/null 2>&1; export SOFTHSM2_CONF=$W/token/softhsm2.conf
# The user's settings (Settings window): token driver, and no "See What You Sign" viewer.
printf 'library=/usr/lib/softhsm/libsofthsm2.so\nSWYS=false\n' > "$W/home/.dscsigner/config-library.properties"
export DISPLAY=:${GST_DISPLAY:-93}
Xvfb "$DISPLAY" -screen 0 1280x1024x24 -nolisten tcp & XPID=$!
sleep 1
java -Duser.home="$W/home" -cp "$CP" in.gov.selteza.gst.SignerDaemon > "$W/daemon.log" 2>&1 & DPID=$!
trap 'kill $DPID; sleep 1; kill $XPID' EXIT
api() { curl -s -X POST "http://127.0.0.1:8019/signer/$1" -d "${2:-}"; }
dialog() { sleep 2; eval "$(xdotool getwindowgeometry --shell "$(xdotool search --name "$1" | head -1)")"; }
pin() { dialog "Token PIN"; xdotool mousemove $((X + 100)) $((Y + 38)) click 1 type "$1"; xdotool key Return; }
unwrap() { java -cp "$CP" in.gov.selteza.gst.Unwrap "$W/reply.json" "$1" "$W/$2" 2> /dev/null; }
until api check; do sleep 1; done; echo
echo "-- wrong PIN, then cancel:"; (pin 9999; sleep 2; xdotool key Return; dialog "Token PIN"; xdotool mousemove $((X + WIDTH - 40)) $((Y + HEIGHT - 15)) click 1) & api initialize; echo
echo "-- PIN 1234:"; pin 1234 & api initialize; echo
api listCertificates | python3 -c 'import json,sys; print([(c["alias"], c["subject"]) for c in json.load(sys.stdin)["certificates"]])'
for text in "hello world" "second input"; do
  D=$(printf '%s' "$text" | base64 -w0)
  api sign "{\"data\":\"$D\",\"type\":\"SHA256withRSA\",\"alias\":\"signer\"}" > "$W/reply.json"
  echo "-- sign/verify '$text':"; api verify "$(python3 -c 'import json,sys; r=json.load(open(sys.argv[1])); r.update(data=sys.argv[2], type="SHA256withRSA", alias="signer"); print(json.dumps(r))' "$W/reply.json" "$D")"; echo
done
api signXMLData "{\"data\":\"$(printf '<invoice id="7"><item qty="2">Pen</item></invoice>' | base64 -w0)\",\"alias\":\"signer\"}" > "$W/reply.json"; unwrap sign signed.xml
# Two PDFs (1 and 3 pages) and a stamp image
python3 - "$W" <<'PY'
import sys, base64
def pdf(path, pages):
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [%s] /Count %d >>" % (" ".join("%d 0 R" % (4 + 2 * i) for i in range(pages)), pages),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    for i in range(pages):
        text = "BT /F1 24 Tf 72 700 Td (Invoice page %d) Tj ET" % (i + 1)
        objs += ["<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents %d 0 R >>" % (5 + 2 * i),
                 "<< /Length %d >>\nstream\n%s\nendstream" % (len(text), text)]
    out, offs = b"%PDF-1.4\n", []
    for n, o in enumerate(objs, 1):
        offs.append(len(out)); out += b"%d 0 obj\n%s\nendobj\n" % (n, o.encode())
    x = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objs) + 1) + b"".join(b"%010d 00000 n \n" % o for o in offs)
    out += b"trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objs) + 1, x)
    open(path, "wb").write(out)
pdf(sys.argv[1] + "/one.pdf", 1); pdf(sys.argv[1] + "/three.pdf", 3)
PY
IMG=iVBORw0KGgoAAAANSUhEUgAAAFAAAAAoCAIAAADmAupWAAAABGdBTUEAALGPC/xhBQAAACBjSFJNAAB6JgAAgIQAAPoAAACA6AAAdTAAAOpgAAA6mAAAF3CculE8AAAABmJLR0QA/wD/AP+gvaeTAAAAB3RJTUUH6gwRASsdQuq0OAAAAHpJREFUaN7t2rENgCAQQFExDAMjuH+iI7COnaG5TkP891+loeHnjAVazta2TPbVGzDY4HfV+eYYY/V+PnH1/lynm7DBdDVamJ/7P4reR+kmbDCdwXQG0xlMZzCdwXQG0xlMZzCdwXQG04Xn0tTvTOkmbDBd8R8POIPpbvWWCmibLJneAAAAJXRFWHRkYXRlOmNyZWF0ZQAyMDI2LTEyLTE3VDAxOjQzOjI5KzAwOjAwRCRhWQAAACV0RVh0ZGF0ZTptb2RpZnkAMjAyNi0xMi0xN1QwMTo0MzoyOSswMDowMDV52eUAAAAASUVORK5CYII=
req() { printf '{"base64PdfData":"%s","alias":"signer","reason":"Approval","location":"Delhi","tsaURL":"","timeServerURL":""%s}' "$(base64 -w0 < "$W/$1.pdf")" "$2"; }
at='"stampingX\":\"100\",\"stampingY\":\"120\"'
for f in one three; do
  echo "-- $f.pdf:"
  api signPdfNoStamping "$(req $f '')" > "$W/reply.json"; unwrap signedPdf $f-nostamp.pdf
  api PDFNoStampingV2 "$(req $f ",\"stampingData\":\"{\\$at}\"")" > "$W/reply.json"; unwrap signedPdf $f-v2.pdf
  api PDFNoStampingV3 "$(req $f ",\"pageNo\":1,\"stampingData\":\"{\\$at}\"")" > "$W/reply.json"; unwrap signedPdf $f-v3.pdf
  for m in A L; do
    api signPdfStamping "$(req $f ",\"stampingData\":\"{\\\"mode\\\":\\\"$m\\\",\\\"stampingImageData\\\":\\\"$IMG\\\",\\$at,\\\"scale\\\":\\\"1\\\"}\"")" > "$W/reply.json"; unwrap signedPdf $f-$m.pdf
  done
done
echo "-- damaged PDF:"; printf '%%PDF-1.4 cut short' > "$W/bad.pdf"; api signPdfNoStamping "$(req bad '')"; echo
echo "-- logout:"; api logout; api isInitialized; echo
