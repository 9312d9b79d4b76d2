#!/usr/bin/env python3
"""The Android part of the Maven build, with no Android SDK and no Gradle.

Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin has copied the AARs to
target/aars/main/*.aar (compile+runtime scope) and target/aars/test/*.aar (test scope) and has
unpacked resources.arsc + AndroidManifest.xml of android-all 13 to target/android/framework/.

 1. unpacks every AAR to target/aars/<main|test>/<name>/ and its classes.jar (+ libs/*.jar) into
    target/classes or target/test-classes, which are on Maven's class paths (AARs themselves never are);
 2. merges the app's AndroidManifest.xml with those of the AARs (main, and main+test for tests);
 3. compiles all resources with aapt2 (Debian package aapt) and links them, against the API 33 framework
    table, into one resource table target/android/resources.ap_ (app res override library res;
    res/values/public.xml pins ids);
 4. writes R.java for the app package (its own resources only) and for every AAR package (the
    symbols of its R.txt), all with the final ids of that table, to target/generated-sources/aapt
    (test AARs: target/generated-test-sources/aapt); a package whose R.java is committed under
    src/main/java is not generated but checked against the table;
 5. writes target/test-classes/com/android/tools/test_config.properties, where Robolectric looks for
    the merged manifest and the resource apk (the same file the Android Gradle plugin writes);
 6. links every file of src/main/java into target/build-src, the source root that kotlinc and javac
    compile, except the files that not-built.txt names (first-commit files not in the build yet) and
    the committed R classes, whose packages get a generated R with every app resource instead.
"""
import argparse, concurrent.futures, filecmp, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID = 'http://schemas.android.com/apk/res/android'
TOOLS = 'http://schemas.android.com/tools'
A = '{%s}' % ANDROID
T = '{%s}' % TOOLS
ET.register_namespace('android', ANDROID)
ET.register_namespace('tools', TOOLS)


def log(msg):
    print('[android] ' + msg, flush=True)


def die(msg):
    print('[android] ERROR: ' + msg, file=sys.stderr, flush=True)
    sys.exit(1)


def find_aapt2():
    for c in (os.environ.get('AAPT2'), shutil.which('aapt2'), '/usr/lib/android-sdk/build-tools/debian/aapt2'):
        if c and os.path.exists(c):
            return c
    die('aapt2 not found: apt-get install -y aapt   (Debian puts it in /usr/lib/android-sdk/build-tools/debian/)')


def write_if_changed(path, text):
    if os.path.exists(path) and open(path, encoding='utf-8').read() == text:
        return False
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)
    return True


# ---------------------------------------------------------------- 1. AARs and their classes

def unpack_aars(target, kind, classes_dir):
    src = os.path.join(target, 'aars', kind)
    aars = sorted(f for f in os.listdir(src) if f.endswith('.aar')) if os.path.isdir(src) else []
    state = os.path.join(target, 'aars', kind + '.state')
    cur = '\n'.join(f'{a} {os.path.getsize(os.path.join(src, a))}' for a in aars)
    stamps = os.path.join(target, 'aars', kind + '-extracted')
    if os.path.exists(state) and open(state).read() != cur:
        # the set of AARs changed (a version bump): start the class directory afresh so that no
        # stale library class stays behind; the project's own classes are recompiled anyway
        log(f'{kind} AARs changed: clearing {classes_dir}')
        shutil.rmtree(classes_dir, ignore_errors=True)
        shutil.rmtree(stamps, ignore_errors=True)
    if not os.path.isdir(classes_dir):
        shutil.rmtree(stamps, ignore_errors=True)
    os.makedirs(stamps, exist_ok=True)
    os.makedirs(classes_dir, exist_ok=True)
    dirs, fresh = [], 0
    for a in aars:
        d = os.path.join(src, a[:-4])
        dirs.append(d)
        if not os.path.exists(os.path.join(d, '.unpacked')):
            shutil.rmtree(d, ignore_errors=True)
            with zipfile.ZipFile(os.path.join(src, a)) as z:
                z.extractall(d)
            open(os.path.join(d, '.unpacked'), 'w').close()
        stamp = os.path.join(stamps, a[:-4])
        if not os.path.exists(stamp):
            jars = [os.path.join(d, 'classes.jar')] if os.path.exists(os.path.join(d, 'classes.jar')) else []
            libs = os.path.join(d, 'libs')
            if os.path.isdir(libs):
                jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
            for j in jars:
                extract_classes(j, classes_dir, a[:-4])
            open(stamp, 'w').close()
            fresh += 1
    with open(state, 'w') as f:
        f.write(cur)
    log(f'{kind}: {len(aars)} AARs ({fresh} newly put into {os.path.relpath(classes_dir, target)})')
    return dirs


def extract_classes(jar, dest, owner):
    with zipfile.ZipFile(jar) as z:
        for info in z.infolist():
            n = info.filename
            if n.endswith('/') or n == 'META-INF/MANIFEST.MF' or n.endswith('module-info.class') \
                    or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA)$', n):
                continue
            out = os.path.join(dest, n)
            data = z.read(info)
            if n.startswith('META-INF/services/') and os.path.exists(out):
                old = open(out, 'rb').read().decode().splitlines()
                new = [l for l in data.decode().splitlines() if l not in old]
                data = ('\n'.join(old + new) + '\n').encode()
            elif n.endswith('.kotlin_module') and os.path.exists(out) and open(out, 'rb').read() != data:
                log(f'WARNING: {n} of {owner} clashes with another library\'s (Kotlin top-level '
                    f'functions of one of them will not resolve)')
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(data)


def aar_package(d):
    m = os.path.join(d, 'AndroidManifest.xml')
    return ET.parse(m).getroot().get('package') if os.path.exists(m) else None


# ---------------------------------------------------------------- 2. manifests

def full_name(name, pkg):
    if name and name.startswith('.'):
        return pkg + name
    if name and '.' not in name:
        return pkg + '.' + name
    return name


def strip_tools(e):
    for k in [k for k in e.attrib if k.startswith(T)]:
        del e.attrib[k]
    for c in list(e):
        if c.get(T + 'node') == 'remove':
            e.remove(c)
        else:
            strip_tools(c)


def subst(e, app_pkg):
    for k, v in e.attrib.items():
        if '${applicationId}' in v:
            e.set(k, v.replace('${applicationId}', app_pkg))
    for c in e:
        subst(c, app_pkg)


def merge_manifests(app_manifest, aar_dirs, app_pkg, out):
    """a small manifest merger: the app's manifest plus the permissions, <queries> and application
    components of every AAR (${applicationId} filled in, relative class names made absolute, tools:
    attributes dropped, the meta-data of a component declared by several libraries merged)"""
    if not os.path.exists(app_manifest):
        die(f'{app_manifest} is missing (it needs at least <manifest><application>...</application></manifest>)')
    root = ET.parse(app_manifest).getroot()
    subst(root, app_pkg)
    if not root.get('package'):
        root.set('package', app_pkg)
    app = root.find('application')
    if app is None:
        app = ET.SubElement(root, 'application')
    for c in app:
        if c.get(A + 'name'):
            c.set(A + 'name', full_name(c.get(A + 'name'), app_pkg))
    if app.get(A + 'name'):
        app.set(A + 'name', full_name(app.get(A + 'name'), app_pkg))

    def key(e):
        return (e.tag, e.get(A + 'name'))
    top = {key(e): e for e in root if e.tag != 'application'}
    comps = {key(e): e for e in app}
    for d in aar_dirs:
        m = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.exists(m):
            continue
        lib = ET.parse(m).getroot()
        lib_pkg = lib.get('package') or ''
        subst(lib, app_pkg)
        for e in lib:
            if e.tag in ('uses-sdk', 'application'):
                continue
            if key(e) not in top:
                strip_tools(e)
                root.insert(list(root).index(app), e)
                top[key(e)] = e
        lapp = lib.find('application')
        for e in (lapp if lapp is not None else []):
            if e.get(A + 'name'):
                e.set(A + 'name', full_name(e.get(A + 'name'), lib_pkg))
            k = key(e)
            if e.get(T + 'node') == 'remove':
                continue
            if k in comps:              # same component from several libraries (InitializationProvider): merge children
                have = {key(c) for c in comps[k]}
                for c in e:
                    if key(c) not in have:
                        strip_tools(c)
                        comps[k].append(c)
                continue
            strip_tools(e)
            app.append(e)
            comps[k] = e
    strip_tools(root)
    ET.indent(root)
    text = ET.tostring(root, encoding='unicode')
    write_if_changed(out, '<?xml version="1.0" encoding="utf-8"?>\n' + text + '\n')
    return out


# ---------------------------------------------------------------- 3. resources

def newest_mtime(d):
    t = 0
    for dp, _, fs in os.walk(d):
        for f in fs:
            t = max(t, os.path.getmtime(os.path.join(dp, f)))
    return t


def compile_res(aapt2, res, out):
    if os.path.exists(out) and os.path.getmtime(out) >= newest_mtime(res):
        return out
    # --no-crunch: PNG optimisation is of no use to tests and costs time
    r = subprocess.run([aapt2, 'compile', '--no-crunch', '--dir', res, '-o', out + '.tmp'], capture_output=True, text=True)
    msg = '\n'.join(l for l in (r.stdout + r.stderr).splitlines() if 'aapt2 W' not in l)
    if r.returncode:
        die(f'aapt2 compile {res} failed:\n{msg}')
    os.replace(out + '.tmp', out)
    return out


def framework_apk(target):
    """aapt2 -I wants an apk: android-all's resources.arsc and AndroidManifest.xml, zipped"""
    fw = os.path.join(target, 'android', 'framework')
    apk = os.path.join(target, 'android', 'framework.apk')
    names = ('AndroidManifest.xml', 'resources.arsc')
    for n in names:
        if not os.path.exists(os.path.join(fw, n)):
            die(f'{fw}/{n} missing: maven-dependency-plugin should unpack it from android-all')
    sig = ' '.join(str(os.path.getsize(os.path.join(fw, n))) for n in names)
    stamp = apk + '.sig'
    if not os.path.exists(apk) or not os.path.exists(stamp) or open(stamp).read() != sig:
        with zipfile.ZipFile(apk + '.tmp', 'w', zipfile.ZIP_STORED) as z:
            for n in names:
                z.write(os.path.join(fw, n), n)
        os.replace(apk + '.tmp', apk)
        with open(stamp, 'w') as f:
            f.write(sig)
    return apk


def parse_rtxt(path):
    """R.txt -> {(type, name): (javatype, value)} in file order"""
    out = {}
    if not os.path.exists(path):
        return out
    for line in open(path, encoding='utf-8'):
        m = re.match(r'(int\[\]|int) (\w+) (\w+) (.*)$', line.strip())
        if m:
            out[(m.group(2), m.group(3))] = (m.group(1), m.group(4).strip())
    return out


def app_symbols(res):
    """(type, name) of the resources that the app's own res/ defines (what AGP's non-transitive R holds)"""
    syms, styleables = set(), set()
    if not os.path.isdir(res):
        return syms, styleables
    for sub in sorted(os.listdir(res)):
        typ = sub.split('-')[0]
        d = os.path.join(res, sub)
        for f in sorted(os.listdir(d)):
            p = os.path.join(d, f)
            if typ != 'values':
                syms.add((typ, f.split('.')[0]))
            if not f.endswith('.xml'):
                continue
            text = open(p, encoding='utf-8', errors='replace').read()
            for m in re.finditer(r'@\+id/([\w.]+)', text):
                syms.add(('id', m.group(1).replace('.', '_')))
            if typ != 'values':
                continue
            try:
                root = ET.fromstring(text)
            except ET.ParseError as e:
                die(f'{p}: {e}')
            for e in root:
                tag, name = e.tag, (e.get('name') or '').replace('.', '_')
                if not name or tag in ('public', 'public-group', 'eat-comment', 'skip', 'java-symbol'):
                    continue
                if tag == 'declare-styleable':
                    styleables.add(name)
                    for a in e.findall('attr'):
                        if not a.get('name', '').startswith('android:'):
                            syms.add(('attr', a.get('name')))
                    continue
                if tag == 'item':
                    tag = e.get('type') or 'attr'
                tag = {'string-array': 'array', 'integer-array': 'array'}.get(tag, tag)
                syms.add((tag, name))
    return syms, styleables


def r_java(pkg, entries):
    by_type = {}
    for (typ, name), (jt, val) in entries.items():
        by_type.setdefault(typ, []).append((name, jt, val))
    out = [f'/* generated by tools/android_build.py from the linked resource table: do not edit */',
           f'package {pkg};', '', 'public final class R {', '    private R() {}']
    for typ in sorted(by_type):
        out.append(f'    public static final class {typ} {{')
        out.append(f'        private {typ}() {{}}')
        for name, jt, val in by_type[typ]:
            if jt == 'int[]':
                out.append(f'        public static final int[] {name} = {val.strip()};')
            else:
                out.append(f'        public static final int {name} = {val};')
        out.append('    }')
    out.append('}')
    return '\n'.join(out) + '\n'


def styleable_entries(full, bases):
    """the int[] arrays and their _attr indices, for the given styleable names"""
    out = {}
    for (typ, name), v in full.items():
        if typ != 'styleable':
            continue
        if (v[0] == 'int[]' and name in bases) or (v[0] == 'int' and any(name.startswith(b + '_') for b in bases)):
            out[(typ, name)] = v
    return out


def check_committed_r(path, full):
    """the ids in a committed R.java must be those of the linked table"""
    bad, cls = [], None
    for line in open(path, encoding='utf-8'):
        m = re.search(r'class (\w+)', line)
        if m:
            cls = m.group(1)
        if not cls or not re.search(r'static (?:final )?int ', line):
            continue
        for m in re.finditer(r'(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*[,;]', line):
            want = full.get((cls, m.group(1)))
            have = int(m.group(2), 0)
            if want is None:
                bad.append(f'{cls}.{m.group(1)}: not in the resource table')
            elif int(want[1], 0) != have:
                bad.append(f'{cls}.{m.group(1)}: committed 0x{have:08x}, table {want[1]}')
    return bad


# ---------------------------------------------------------------- 6. the sources in the build

def link_sources(basedir, target):
    """target/build-src mirrors src/main/java by symlinks, less not-built.txt and the committed R
    classes (R.java, R$styleable.java: the generated R classes of the same packages replace them)"""
    java_root = os.path.join(basedir, 'src', 'main', 'java')
    out = os.path.join(target, 'build-src')
    listed = os.path.join(basedir, 'not-built.txt')
    skip = set()
    if os.path.exists(listed):
        for line in open(listed, encoding='utf-8'):
            line = line.split('#')[0].strip()
            if line:
                if not os.path.exists(os.path.join(basedir, line)):
                    die(f'not-built.txt names {line}, which does not exist')
                skip.add(os.path.normpath(line))
    want = {}
    for dp, _, fs in os.walk(java_root):
        for f in fs:
            rel = os.path.relpath(os.path.join(dp, f), basedir)
            if rel in skip or f in ('R.java', 'R$styleable.java'):
                continue
            want[os.path.join(out, os.path.relpath(os.path.join(dp, f), java_root))] = os.path.join(dp, f)
    for dp, _, fs in os.walk(out):
        for f in fs:
            if os.path.join(dp, f) not in want:
                os.remove(os.path.join(dp, f))
    for link, src in want.items():
        if os.path.islink(link) and os.readlink(link) == src:
            continue
        os.makedirs(os.path.dirname(link), exist_ok=True)
        if os.path.lexists(link):
            os.remove(link)
        os.symlink(src, link)
    # kotlinc compiles every source each time: drop the app's classes of the last build first, so that
    # a class whose source is gone (or went back on the list) cannot stand in for it
    for classes in ('classes', 'test-classes'):
        for pkg in ('app', 'btools', 'stubs'):
            shutil.rmtree(os.path.join(target, classes, pkg), ignore_errors=True)
    log(f'{len(want)} source files in the build, {len(skip)} listed in not-built.txt')


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--package', required=True)
    ap.add_argument('--basedir', required=True)
    ap.add_argument('--target', required=True)
    args = ap.parse_args()
    basedir, target, pkg = args.basedir, args.target, args.package
    main_src = os.path.join(basedir, 'src', 'main')
    out = os.path.join(target, 'android')
    os.makedirs(out, exist_ok=True)
    link_sources(basedir, target)

    main_aars = unpack_aars(target, 'main', os.path.join(target, 'classes'))
    test_aars = unpack_aars(target, 'test', os.path.join(target, 'test-classes'))

    manifest = merge_manifests(os.path.join(main_src, 'AndroidManifest.xml'), main_aars, pkg,
                               os.path.join(out, 'AndroidManifest.xml'))
    test_manifest = merge_manifests(os.path.join(main_src, 'AndroidManifest.xml'), main_aars + test_aars, pkg,
                                    os.path.join(out, 'test', 'AndroidManifest.xml'))

    aapt2 = find_aapt2()
    flats = os.path.join(out, 'flat')
    os.makedirs(flats, exist_ok=True)
    lib_res = [(d, os.path.join(d, 'res')) for d in main_aars + test_aars
               if os.path.isdir(os.path.join(d, 'res')) and os.listdir(os.path.join(d, 'res'))]
    with concurrent.futures.ThreadPoolExecutor(max_workers=os.cpu_count() or 2) as ex:
        lib_flats = list(ex.map(lambda dr: compile_res(aapt2, dr[1], os.path.join(flats, os.path.basename(dr[0]) + '.zip')),
                                lib_res))
    app_res = os.path.join(main_src, 'res')
    app_flat = compile_res(aapt2, app_res, os.path.join(flats, 'app.zip')) if os.path.isdir(app_res) else None

    apk = os.path.join(out, 'resources.ap_')
    rtxt = os.path.join(out, 'R.txt')
    # Robolectric reads the components (activities...) from the resource apk's binary manifest, not from
    # android_merged_manifest: link with the test manifest (main + test libraries, e.g. ui-test-manifest's
    # ComponentActivity for createComposeRule) so that the one apk serves tests and plain runs alike
    # --warn-manifest-validation: aapt2 10 does not know newer manifest elements such as <queries> (API 30)
    cmd = [aapt2, 'link', '-I', framework_apk(target), '--manifest', test_manifest, '--auto-add-overlay',
           '--warn-manifest-validation',
           '-o', apk + '.tmp', '--output-text-symbols', rtxt]
    assets = os.path.join(main_src, 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    for f in lib_flats + ([app_flat] if app_flat else []):   # later -R overrides earlier: the app wins
        cmd += ['-R', f]
    r = subprocess.run(cmd, capture_output=True, text=True)
    msg = '\n'.join(l for l in (r.stdout + r.stderr).splitlines() if 'aapt2 W' not in l)
    if r.returncode:
        die(f'aapt2 link failed (exit {r.returncode}):\n' + (msg or (r.stdout + r.stderr)[-3000:]))
    os.replace(apk + '.tmp', apk)
    full = parse_rtxt(rtxt)

    gen_main = os.path.join(target, 'generated-sources', 'aapt')
    gen_test = os.path.join(target, 'generated-test-sources', 'aapt')
    wanted = {}   # path -> text
    problems = []
    # the app's own R: what its res/ defines
    syms, styleables = app_symbols(app_res)
    app_entries = {k: v for k, v in full.items() if k in syms}
    app_entries.update(styleable_entries(full, styleables))
    r_pkgs = [(pkg, app_entries, gen_main)]
    # one R per library package: the symbols its R.txt names, with this table's ids
    lib_entries = {}
    for d in main_aars + test_aars:
        p = aar_package(d)
        names = parse_rtxt(os.path.join(d, 'R.txt'))
        if not p or not names:
            continue
        ent = lib_entries.setdefault(p, ({}, gen_main if d in main_aars else gen_test))[0]
        for k in names:
            if k in full:
                ent[k] = full[k]
    r_pkgs += [(p, e, g) for p, (e, g) in sorted(lib_entries.items())]
    # the committed R classes (app.renvatia.core.design, runtime, tablet, feature.gps) list only part of
    # what the code asks of them: each such package gets a generated R with every app resource (as the
    # app's own R), and the committed one is checked against the table and kept out of the build
    java_root = os.path.join(main_src, 'java')
    for dp, _, fs in os.walk(java_root):
        if 'R.java' in fs:
            p = os.path.relpath(dp, java_root).replace(os.sep, '.')
            problems += [f'{os.path.relpath(os.path.join(dp, "R.java"), basedir)}: {b}'
                         for b in check_committed_r(os.path.join(dp, 'R.java'), full)]
            if p not in lib_entries and p != pkg:
                r_pkgs.append((p, app_entries, gen_main))
    for p, entries, gen in r_pkgs:
        wanted[os.path.join(gen, *p.split('.'), 'R.java')] = r_java(p, entries)
    if problems:
        die('committed R.java ids differ from the resource table (pin them in res/values/public.xml):\n  '
            + '\n  '.join(problems[:50]) + (f'\n  ... {len(problems) - 50} more' if len(problems) > 50 else ''))
    for gen in (gen_main, gen_test):           # drop R.java of packages that are gone
        for dp, _, fs in os.walk(gen):
            for f in fs:
                if os.path.join(dp, f) not in wanted:
                    os.remove(os.path.join(dp, f))
    changed = sum(write_if_changed(p, t) for p, t in wanted.items())

    props = os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties')
    write_if_changed(props, ''.join(f'{k}={v}\n' for k, v in [
        ('android_merged_manifest', test_manifest),
        ('android_resource_apk', apk),
        ('android_merged_assets', assets if os.path.isdir(assets) else ''),
        ('android_custom_package', pkg),
    ]))
    log(f'{len(full)} resource symbols, {len(lib_flats)} libraries with res, '
        f'{len(wanted)} R classes ({changed} rewritten); Robolectric config {os.path.relpath(props, target)}')


if __name__ == '__main__':
    main()
