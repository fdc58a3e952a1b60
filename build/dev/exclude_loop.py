#!/usr/bin/env python3
"""Fixed point: compile, add every source file with an error to build/excluded.txt, repeat until the build compiles.
Usage: exclude_loop.py [repo] [--reset]   (--reset starts from an empty list, keeping the comment lines)"""
import re, subprocess, sys, os
repo = next((a for a in sys.argv[1:] if not a.startswith('--')), '.')
os.chdir(repo)
ex = 'build/excluded.txt'
lines = open(ex).read().splitlines() if os.path.exists(ex) else []
head = [l for l in lines if l.startswith('#') or ' #' in l]   # comments, and entries that stay out for a reason
fixed = {l.split(' #')[0].strip() for l in head}
cur = set() if '--reset' in sys.argv else {l for l in lines if l and not l.startswith('#') and ' #' not in l}
def write():
    open(ex, 'w').write('\n'.join(head + sorted(cur - fixed)) + '\n')
write()
for it in range(60):
    r = subprocess.run(['mvn', '-q', '-B', 'compile'], capture_output=True, text=True)
    out = r.stdout + r.stderr
    if r.returncode == 0:
        print('compiles; excluded', len(cur)); break
    bad = set()
    for m in re.finditer(r'(?:file://)?/\S*?/target/java/(\S+?\.(?:java|kt))', out):
        if re.search(r'ERROR|^e:', out[max(0, m.start()-200):m.start()], re.M):
            bad.add('src/main/java/' + m.group(1))
    bad -= cur | fixed
    if not bad:
        print(out[-4000:]); sys.exit('no file to exclude but the build fails')
    cur |= bad
    write()
    print(f'iteration {it}: +{len(bad)} excluded, {len(cur)} in all', flush=True)
