"""Compiles the app and, round by round, leaves out each source file that fails, until the rest compiles.

    python3 build-tools/check.py --build-dir DIR [--rounds N] [--write]

Each round's compiler errors are written to DIR/errors-N.txt; the files left out go to DIR/extra-excludes.txt.
With --write, build-excluded.txt gets each file left out, with its first error as the reason.
"""
import argparse, os, re, subprocess

root = os.path.abspath(os.path.join(os.path.dirname(__file__), '..'))
parser = argparse.ArgumentParser()
parser.add_argument('--build-dir', required=True)
parser.add_argument('--rounds', type=int, default=30)
parser.add_argument('--write', action='store_true')
parser.add_argument('--keep', action='store_true', help='go on from the files an earlier run left out')
args = parser.parse_args()
build = os.path.abspath(args.build_dir)
os.makedirs(build, exist_ok=True)
extra = os.path.join(build, 'extra-excludes.txt')
if not (args.keep and os.path.exists(extra)):
    open(extra, 'w').close()
ERROR = re.compile(r'^\[ERROR\] (?:file://)?(/\S+?\.(?:kt|java))(?::\[|:|\[)(\d+)[:,](\d+)\]?:? ?(.*)$')


def source_path(path):
    rel = os.path.relpath(path, os.path.join(build, 'src'))
    for base in ('src/main/java', 'stubs/src'):
        if os.path.exists(os.path.join(root, base, rel)):
            return os.path.join(base, rel)
    return rel


left_out = {line.strip(): '0:0 left out by an earlier run' for line in open(extra) if line.strip()}
for round_no in range(1, args.rounds + 1):
    env = dict(os.environ, EXTRA_EXCLUDES=extra)
    run = subprocess.run(['mvn', '-B', '-o', 'compile', '-Dbuild.dir=' + build], cwd=os.path.join(root, 'app'),
                         env=env, capture_output=True, text=True)
    errors = {}
    lines = []
    for line in run.stdout.splitlines():
        match = ERROR.match(line)
        if match:
            path = source_path(match.group(1))
            errors.setdefault(path, '%s:%s %s' % (match.group(2), match.group(3), match.group(4)))
            lines.append('%s:%s:%s %s' % (path, match.group(2), match.group(3), match.group(4)))
        crash = re.match(r'^(?:\[ERROR\] )?File being compiled: (\S+?\.kt)', line)
        if crash:
            path = source_path(crash.group(1))
            errors.setdefault(path, '0:0 the Kotlin compiler fails on this file')
            lines.append('%s:0:0 the Kotlin compiler fails on this file' % path)
    with open(os.path.join(build, 'errors-%d.txt' % round_no), 'w') as out:
        out.write('\n'.join(sorted(set(lines), key=lines.index)) + '\n')
    if run.returncode == 0:
        print('round %d: compiles, %d files left out' % (round_no, len(left_out)))
        break
    if not errors:
        print(run.stdout[-3000:])
        print('round %d: the build failed without compiler errors (see above)' % round_no)
        break
    print('round %d: %d files fail (%s)' % (round_no, len(errors), os.path.join(build, 'errors-%d.txt' % round_no)))
    left_out.update(errors)
    with open(extra, 'a') as out:
        out.write(''.join(path + '\n' for path in errors))

if args.write:
    listed = {line.split()[0] for line in open(os.path.join(root, 'build-excluded.txt'), encoding='utf-8')
              if line.strip() and not line.startswith('#')}
    with open(os.path.join(root, 'build-excluded.txt'), 'a', encoding='utf-8') as out:
        for path, error in sorted(left_out.items()):
            if path not in listed:
                out.write('%s  does not compile yet: %s\n' % (path, error[:160]))
