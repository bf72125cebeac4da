#!/bin/bash
# The Android build steps Maven can't do itself, run at generate-sources (see pom.xml):
# unpack the AARs that maven-dependency-plugin copied into target/aar, put their classes on the
# class paths, run Debian's aapt over the app's and the AARs' resources (library R classes and the
# resource apk, then the app's R with final ids), write Robolectric's test_config.properties and
# make the key pair and trust store of the backend stand-in.
set -euo pipefail
cd "$(dirname "$0")"
password=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
manifest=$PWD/src/main/AndroidManifest.xml
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/generated-sources/lib-r $t/aar-x

# Each AAR once, under its file name; those only in test scope go to the test classes.
res_support=() res_androidx=() packages=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-x/$name
  [ -d "$dir" ] || { mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"; }
  out=$t/test-classes
  [ -f "$t/aar/main/$name.aar" ] && out=$t/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
  done
  [ "$out" = $t/classes ] || continue
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages+=("$package")
  [ -d "$dir/res" ] || continue
  case "$package" in
    androidx.*) res_androidx+=("$dir/res") ;;
    *) res_support+=("$dir/res") ;;
  esac
done

# aapt1 refuses an <attr> defined twice with other formats: keep the first definition,
# turn later ones into bare references, or drop them outside a styleable (in a copy of that AAR's res).
resdirs=$(python3 - "$t/aar-res" "${res_support[@]}" "${res_androidx[@]}" <<'EOF'
import os, re, shutil, sys
out, dirs = sys.argv[1], sys.argv[2:]
seen = set()
attr = re.compile(r'<attr\b([^>]*?)(/>|>(.*?)</attr>)', re.S)
shutil.rmtree(out, ignore_errors=True)
result = []
for d in dirs:
    files = [os.path.join(d, v, f) for v in sorted(os.listdir(d)) if v.startswith('values')
             for f in sorted(os.listdir(os.path.join(d, v))) if f.endswith('.xml')]
    changed = {}
    for f in files:
        text = open(f, encoding='utf-8').read()
        defined = []
        spans = [s.span() for s in re.finditer(r'<declare-styleable\b.*?</declare-styleable>', text, re.S)]
        def visit(m):
            name = re.search(r'name="([^"]+)"', m.group(1)).group(1)
            if 'format=' not in m.group(1) and not m.group(3):
                return m.group(0)
            if name in seen and not name.startswith('android:'):
                inside = any(a <= m.start() < b for a, b in spans)
                return '<attr name="%s"/>' % name if inside else ''
            defined.append(name)
            return m.group(0)
        new = attr.sub(visit, text)
        seen.update(defined)
        if new != text:
            changed[f] = new
    if changed:
        copy = os.path.join(out, str(len(result)))
        shutil.copytree(d, copy)
        for f, text in changed.items():
            open(os.path.join(copy, os.path.relpath(f, d)), 'w', encoding='utf-8').write(text)
        d = copy
    result.append(d)
print(' '.join('-S ' + d for d in result))
EOF
)
extra=$(IFS=:; echo "${packages[*]}")

rm -rf $t/generated-sources/lib-r/* $t/generated-sources/r/*
aapt package -f -m --auto-add-overlay --non-constant-id -M "$manifest" -S src/main/res $resdirs \
  -I $framework --extra-packages "$extra" -J $t/generated-sources/lib-r -F $t/resources.ap_
rm -rf $t/generated-sources/lib-r/com/calririo
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res $resdirs \
  -I $framework -J $t/generated-sources/r

cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$manifest
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.calririo.calririo
EOF

# The backend stand-in's key pair, its names from stubs/hosts, and a trust store with its certificate.
if [ ! -f $t/truststore.jks ]; then
  names=$(grep -v '^#' stubs/hosts | tr -s ' \t' '\n' | grep -v '^127' | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore $t/backend.jks -storepass "$password" -keypass "$password" -dname CN=localhost -ext "SAN=$names"
  keytool -exportcert -alias backend -keystore $t/backend.jks -storepass "$password" -file $t/backend.crt
  keytool -importcert -noprompt -alias backend -file $t/backend.crt -storetype JKS \
    -keystore $t/truststore.jks -storepass "$password"
fi
