"""Unpacks the libraries that android-libs copied: each jar, and each AAR's classes.jar and libs/*.jar,
into target/classes; each AAR whole into target/aar/<name>/ (its res/ and AndroidManifest.xml feed aapt)."""
import io, os, shutil, sys, zipfile

target = sys.argv[1]
libs, classes, aars = (os.path.join(target, d) for d in ('libs', 'classes', 'aar'))
shutil.rmtree(aars, ignore_errors=True)
os.makedirs(classes, exist_ok=True)


def unpack_jar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith('/') or entry.startswith('META-INF/') and not (
                    entry.startswith('META-INF/services/') or entry.endswith('.kotlin_module')):
                continue
            path = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, 'wb') as out:
                out.write(jar.read(entry))


for name in sorted(os.listdir(libs)):
    path = os.path.join(libs, name)
    if name.endswith('.jar'):
        unpack_jar(open(path, 'rb').read())
    elif name.endswith('.aar'):
        with zipfile.ZipFile(path) as aar:
            aar.extractall(os.path.join(aars, name[:-4]))
            for entry in aar.namelist():
                if entry == 'classes.jar' or entry.startswith('libs/') and entry.endswith('.jar'):
                    unpack_jar(aar.read(entry))
