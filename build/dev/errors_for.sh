#!/usr/bin/env bash
# Usage: errors_for.sh <repo> <regex on file path>   e.g. errors_for.sh /work/wt/x 'app/MobileApplication'
# Compiles ALL Java sources (excluded ones too, plus stubs/java and R) with javac, continuing past missing symbols
# (-XDshould-stop.ifError=FLOW), and prints the errors in files matching the regex. Needs one `mvn -q -B compile` first
# (for R, the AAR classes and the Kotlin classes in target/classes).
repo=${1:?repo}; re=${2:-.}
cd "$repo"
[ -f target/cp.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/cp.txt >/dev/null
{ find src/main/java -name '*.java'; [ -d stubs/java ] && find stubs/java -name '*.java'; find target/generated-sources/r -name '*.java'; } > target/all-srcs.txt
rm -rf target/errcheck && mkdir -p target/errcheck
javac -nowarn -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW -proc:none -d target/errcheck \
  -cp "target/classes:$(cat target/cp.txt)" @target/all-srcs.txt > target/errcheck.log 2>&1
python3 - "$re" <<'PY'
import re,sys
lines=open('target/errcheck.log').read().split('\n')
pat=re.compile(sys.argv[1]); n=0; show=False
for l in lines:
    m=re.match(r'(\S+\.java):\d+: error:',l)
    if m: show=bool(pat.search(m.group(1))); n+=show
    elif re.match(r'\S+\.java:\d+: warning:',l) or re.match(r'\d+ errors?$',l): show=False
    if show: print(l)
print(f'== {n} errors in files matching {sys.argv[1]}')
PY
