"""Prepares the app module's build: the sources and the R classes with the resource table.

1. Copies src/main/java and stubs/src (less each path that build-excluded.txt lists) into target/src.
2. Rewrites each AAR's res for Debian's aapt 1 (see ../shared/BUILD-NOTES.md) into target/aar-res.
3. Runs aapt over src/main/res and the AARs' res: R.java of the app's and every library's package into
   target/src, the resource table into target/resources.ap_.
4. Writes com/android/tools/test_config.properties for Robolectric into target/test-classes.
"""
import os, re, shutil, subprocess, sys

root, target = (os.path.abspath(p) for p in sys.argv[1:3])
aar_dir = os.path.join(root, 'android-libs', 'target', 'aar')
src_out = os.path.join(target, 'src')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
# Packages whose R class the code imports: aapt writes each with the same ids.
APP_PACKAGES = ['ru.pelsatro', 'ru.belrorex', 'ru.drarilix', 'ru.drarilix.print', 'ru.drarilix.resources',
                'ru.drarilix.multiversion', 'ru.drarilix.communication', 'ru.obvonex.drivers10.fptr',
                'ru.obrerex', 'ru.renmelio', 'ru.quadato', 'ru.rendafen']


def excluded():
    paths = set()
    lists = [os.path.join(root, 'build-excluded.txt')] + [p for p in [os.environ.get('EXTRA_EXCLUDES')] if p]
    for line in (line for name in lists if os.path.exists(name) for line in open(name, encoding='utf-8')):
        line = line.strip()
        if line and not line.startswith('#'):
            paths.add(line.split()[0])
    return paths


def copy_sources():
    shutil.rmtree(src_out, ignore_errors=True)
    skip = excluded()
    for base in ('src/main/java', 'stubs/src'):
        top = os.path.join(root, base)
        for folder, _, files in os.walk(top):
            for name in files:
                path = os.path.join(folder, name)
                rel = os.path.relpath(path, root)
                if rel in skip or not name.endswith(('.java', '.kt')):
                    continue
                out = os.path.join(src_out, os.path.relpath(path, top))
                os.makedirs(os.path.dirname(out), exist_ok=True)
                shutil.copyfile(path, out)


def rewrite_value(text):
    macros = dict(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', text))
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
    for name, value in macros.items():
        text = text.replace('@macro/' + name, value)
    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
    text = re.sub(r'<attr name="android:lStar"\s*/>|<attr format="float" name="android:lStar"\s*/>',
                  '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>',
                  r'<item name="\1" type="dimen" format="fraction">\2</item>', text)

    def styleable(match):
        seen, body = set(), []
        for attr in re.finditer(r'<attr\b[^>]*?(/>|>.*?</attr>)',
                                re.sub(r'<!--.*?-->', '', match.group(2), flags=re.S), re.S):
            name = re.search(r'name="([^"]+)"', attr.group(0)).group(1)
            if name in seen:
                continue
            seen.add(name)
            item = attr.group(0)
            if name.startswith('android:'):
                item = re.sub(r'\s+format="[^"]*"', '', item)
            body.append(item)
        return match.group(1) + '\n'.join(body) + '</declare-styleable>'
    return re.sub(r'(<declare-styleable[^>]*>)(.*?)</declare-styleable>', styleable, text, flags=re.S)


def too_new(folder):
    return any(re.fullmatch(r'v(\d+)', q) and int(q[1:]) >= 30 for q in folder.split('-')[1:])


def rewrite_aars():
    """Returns [(package, res dir)] of every AAR that has resources."""
    out_root = os.path.join(target, 'aar-res')
    shutil.rmtree(out_root, ignore_errors=True)
    libs = []
    for aar in sorted(os.listdir(aar_dir)):
        manifest = os.path.join(aar_dir, aar, 'AndroidManifest.xml')
        package = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read()).group(1)
        res = os.path.join(aar_dir, aar, 'res')
        if not os.path.isdir(res):
            libs.append((package, None))
            continue
        dest = os.path.join(out_root, aar)
        for folder in os.listdir(res):
            if too_new(folder):
                continue
            for name in os.listdir(os.path.join(res, folder)):
                data = open(os.path.join(res, folder, name), 'rb').read()
                if name.endswith('.xml'):
                    text = data.decode('utf-8')
                    if folder.startswith('values'):
                        text = rewrite_value(text)
                    else:
                        text = text.replace('"@id/', '"@+id/')
                    data = text.encode('utf-8')
                os.makedirs(os.path.join(dest, folder), exist_ok=True)
                open(os.path.join(dest, folder, name), 'wb').write(data)
        libs.append((package, dest if os.path.isdir(dest) else None))
    return libs


def macros_everywhere(libs):
    """@macro/ references outside values folders take the value that the library's values define."""
    macros = {}
    for aar in os.listdir(os.path.join(aar_dir)):
        res = os.path.join(aar_dir, aar, 'res')
        for folder in (os.listdir(res) if os.path.isdir(res) else []):
            if folder.startswith('values'):
                for name in os.listdir(os.path.join(res, folder)):
                    macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                             open(os.path.join(res, folder, name), encoding='utf-8').read()))
    for _, dest in libs:
        for folder, _, files in os.walk(dest or '/nonexistent'):
            for name in files:
                path = os.path.join(folder, name)
                if name.endswith('.xml'):
                    text = open(path, encoding='utf-8').read()
                    if '@macro/' in text:
                        text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
                        open(path, 'w', encoding='utf-8').write(text)


def run_aapt(libs):
    app_res = os.path.join(root, 'src', 'main', 'res')
    packages = APP_PACKAGES + sorted({p for p, _ in libs})
    command = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
               '-J', src_out, '-M', os.path.join(root, 'src', 'main', 'AndroidManifest.xml'),
               '-I', FRAMEWORK, '-F', os.path.join(target, 'resources.ap_'),
               '--extra-packages', ':'.join(p for p in packages if p != 'com.valnera')]
    if os.path.isdir(app_res):
        command += ['-S', app_res]
    for _, res in libs:
        if res:
            command += ['-S', res]
    subprocess.run(command, check=True)


def test_config():
    folder = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(folder, exist_ok=True)
    with open(os.path.join(folder, 'test_config.properties'), 'w') as out:
        out.write('android_merged_manifest=%s\n' % os.path.join(root, 'src', 'main', 'AndroidManifest.xml'))
        out.write('android_resource_apk=%s\n' % os.path.join(target, 'resources.ap_'))
        out.write('android_custom_package=com.valnera\n')


copy_sources()
libs = rewrite_aars()
macros_everywhere(libs)
run_aapt(libs)
test_config()
