#!/usr/bin/env python3
"""errors_by_callee.py <repo> '<regex on class/type names>' : after errors_for.sh <repo> . , lists the
'cannot find symbol' errors in ALL files whose missing symbol is looked up in a class/type matching the regex
(e.g. 'PolnavAndroidApplication|CommonConfigures'), grouped by missing member with the call sites."""
import re,sys,collections
repo,pat=sys.argv[1],re.compile(sys.argv[2])
lines=open(repo+'/target/errcheck.log',errors='replace').read().split('\n')
groups=collections.defaultdict(list)
for i,l in enumerate(lines):
    m=re.match(r'(src/main/java/\S+\.java:\d+): error: cannot find symbol',l)
    if not m: continue
    sym=loc=''
    for j in range(i+1,min(i+6,len(lines))):
        if 'symbol:' in lines[j]: sym=lines[j].split('symbol:')[1].strip()
        if 'location:' in lines[j]: loc=lines[j].split('location:')[1].strip(); break
    typ=re.sub(r'^(variable \S+ of type |class |interface )','',loc)
    if pat.search(typ): groups[(typ,sym)].append(m.group(1).replace('src/main/java/com/dorritec/polnav/mobile/',''))
for (t,s),sites in sorted(groups.items(), key=lambda x:-len(x[1])):
    print(f'{len(sites):3d} {t} :: {s}   <- {", ".join(sites[:4])}{" ..." if len(sites)>4 else ""}')
print(f'== {sum(len(v) for v in groups.values())} call sites, {len(groups)} distinct members')
