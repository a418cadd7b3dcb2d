#!/usr/bin/env python3
"""Android part of the Maven build (run by exec-maven-plugin in generate-sources).

Maven puts no AAR on a class path and has no resource compiler, so this script:
  1. unpacks each AAR's classes into target/classes (test-only AARs into target/test-classes);
  2. rewrites the AARs' res/ into spellings that Debian's aapt 1 reads, and compiles the app's
     res/ with them into target/resources.ap_ (ids of the app's own resources pinned by public.xml
     to the committed R.java);
  3. writes each library's R class from its R.txt with the ids of the compiled table;
  4. writes com/android/tools/test_config.properties, which is how Robolectric finds the app.
"""
import os, re, shutil, subprocess, sys, zipfile

BASE = os.path.abspath(sys.argv[1])
T = os.path.join(BASE, 'target')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = os.path.join(BASE, 'src/main/AndroidManifest.xml')
APP_RES = os.path.join(BASE, 'src/main/res')
NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'


def run(*cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode:
        sys.exit('%s failed:\n%s%s' % (cmd[0], r.stdout[-4000:], r.stderr[-8000:]))
    return r.stdout


def unpack_aars():
    main = set(os.listdir(os.path.join(T, 'aars/main')))
    aars = []
    for name in sorted(os.listdir(os.path.join(T, 'aars/all'))):
        out = os.path.join(T, 'aar', name[:-4])
        if not os.path.isdir(out):
            zipfile.ZipFile(os.path.join(T, 'aars/all', name)).extractall(out)
        classes = os.path.join(T, 'classes' if name in main else 'test-classes')
        jars = [os.path.join(out, 'classes.jar')] + [os.path.join(out, 'libs', j) for j in
                                                      os.listdir(os.path.join(out, 'libs'))] \
            if os.path.isdir(os.path.join(out, 'libs')) else [os.path.join(out, 'classes.jar')]
        for jar in jars:
            if os.path.exists(jar):
                with zipfile.ZipFile(jar) as z:
                    z.extractall(classes, [n for n in z.namelist() if not n.startswith('META-INF/')])
        if name in main:
            aars.append(out)
    return aars


# --- aapt 1 can't read some AAPT2 spellings: rewrite them --------------------------------------
def rewrite_res(aar, out):
    macros, fractions = {}, set()
    files = []
    for d, _, fs in os.walk(os.path.join(aar, 'res')):
        for f in fs:
            files.append(os.path.join(d, f))
    for p in files:
        if p.endswith('.xml') and '/values' in p:
            text = open(p, encoding='utf-8').read()
            for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
                macros[m.group(1)] = m.group(2).strip()
            fractions.update(re.findall(r'<dimen name="([^"]+)">[\d.]+%</dimen>', text))
    for p in files:
        rel = os.path.relpath(p, aar)
        dst = os.path.join(out, rel)
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        if not p.endswith('.xml'):
            shutil.copyfile(p, dst)
            continue
        s = open(p, encoding='utf-8').read()
        s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
        s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
        s = re.sub(r'@dimen/(\w+)', lambda m: '@fraction/' + m.group(1) if m.group(1) in fractions else m.group(0), s)
        if '/values' in rel:
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<attr [^>]*name="android:[^>]*>', lambda m: re.sub(r' format="[^"]*"', '', m.group(0)), s)
            s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item type="fraction" name="\1">\2</item>', s)
        else:
            s = s.replace('"@id/', '"@+id/')
            s = split_inline_attrs(s, dst)
        open(dst, 'w', encoding='utf-8').write(s)


def split_inline_attrs(s, dst):
    """Moves each <aapt:attr name="android:x"><child/></aapt:attr> into a file of its own."""
    n = 0
    while '<aapt:attr' in s:
        m = re.search(r'<aapt:attr name="([\w:]+)">\s*(<(\w+).*?</\3>)\s*</aapt:attr>', s, re.S)
        if not m:
            break
        folder = os.path.dirname(dst)
        base = os.path.basename(dst)[:-4] + '__' + str(n)
        n += 1
        child = m.group(2)
        if 'xmlns:android' not in child.split('>', 1)[0]:
            child = re.sub(r'^<(\w+)', r'<\1 ' + NS, child, 1)
        kind = os.path.basename(folder).split('-')[0]
        if m.group(3) in ('objectAnimator', 'set', 'animator') and kind != 'animator':
            kind = 'animator'
        target_dir = os.path.join(os.path.dirname(folder), kind)
        os.makedirs(target_dir, exist_ok=True)
        open(os.path.join(target_dir, base + '.xml'), 'w', encoding='utf-8').write(child)
        # the attribute goes on the tag that held the aapt:attr element
        head = s[:m.start()]
        tag_end = head.rfind('>')
        s = head[:tag_end] + ' %s="@%s/%s"' % (m.group(1), kind, base) + head[tag_end:] + s[m.end():]
    return s


# --- framework resources newer than Debian's framework-res (API 29) ----------------------------
def framework_extras(res_dirs):
    have = set()
    for line in run('aapt', 'dump', 'resources', FRAMEWORK).splitlines():
        m = re.search(r'spec resource 0x\w+ android:(\w+)/(\w+)', line)
        if m:
            have.add((m.group(1), m.group(2)))
    want = set()
    for root in res_dirs:
        for d, _, fs in os.walk(root):
            for f in fs:
                if not f.endswith('.xml'):
                    continue
                s = open(os.path.join(d, f), encoding='utf-8').read()
                for t, n in re.findall(r'[@?]android:(\w+)/(\w+)', s):
                    want.add((t, n))
                for n in re.findall(r'(?:<attr|<item) name="android:(\w+)"', s):
                    want.add(('attr', n))
                for n in re.findall(r'\sandroid:(\w+)=', s):
                    want.add(('attr', n))
    missing = sorted(x for x in want - have if x[0] in ('attr', 'color', 'dimen', 'style'))
    if not missing:
        return []
    ids = {}
    for t in set(t for t, _ in missing):
        for m in re.finditer(r'int (\w+) = (-?\d+);', run('javap', '-constants', '-cp',
                                                          os.path.join(T, 'aars/android-all.jar'), 'android.R$' + t)):
            ids[(t, m.group(1))] = int(m.group(2))
    known = [x for x in missing if x in ids]
    d = os.path.join(T, 'framework-extra')
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d + '/res/values')
    open(d + '/AndroidManifest.xml', 'w').write('<manifest %s package="android"/>' % NS)
    body = {'attr': '<attr name="%s" format="float|reference|color|dimension|integer|string|boolean"/>',
            'color': '<color name="%s">#000000</color>', 'dimen': '<dimen name="%s">0dp</dimen>',
            'style': '<style name="%s"/>'}
    vals = ''.join(body[t] % n for t, n in known)
    pubs = ''.join('<public type="%s" name="%s" id="0x%08x"/>' % (t, n, ids[(t, n)]) for t, n in known)
    open(d + '/res/values/values.xml', 'w').write('<resources>%s%s</resources>' % (vals, pubs))
    run('aapt', 'package', '-f', '-x', '-M', d + '/AndroidManifest.xml', '-S', d + '/res', '-F', d + '/extra.apk')
    return ['-I', d + '/extra.apk']


def library_r(aars, r_txt):
    table = {}
    for line in open(r_txt):
        kind, t, name, _ = line.split(' ', 3)
        table[(t, name)] = line
    out = os.path.join(T, 'generated-sources/r')
    shutil.rmtree(out, ignore_errors=True)
    for aar in aars:
        lib_txt = os.path.join(aar, 'R.txt')
        if not os.path.exists(lib_txt) or os.path.getsize(lib_txt) == 0:
            continue
        pkg = re.search(r'package="([^"]+)"', open(os.path.join(aar, 'AndroidManifest.xml')).read()).group(1)
        classes = {}
        for line in open(lib_txt):
            parts = line.split(' ', 3)
            if len(parts) < 3 or (parts[1], parts[2]) not in table:
                continue
            kind, t, name, value = table[(parts[1], parts[2])].strip().split(' ', 3)
            java = 'int[] %s = %s;' % (name, value) if kind == 'int[]' else 'int %s = %s;' % (name, value)
            classes.setdefault(t, []).append('public static final ' + java)
        d = os.path.join(out, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as f:
            f.write('package %s;\npublic final class R {\n' % pkg)
            for t, fields in sorted(classes.items()):
                f.write('public static final class %s {\n%s\n}\n' % (t, '\n'.join(fields)))
            f.write('}\n')


def newest(*paths):
    stamp = 0
    for p in paths:
        for d, _, fs in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), [], [os.path.basename(p)])]:
            for f in fs:
                stamp = max(stamp, os.path.getmtime(os.path.join(d, f)))
    return stamp


def main():
    aars = unpack_aars()
    ap = os.path.join(T, 'resources.ap_')
    r_dir = os.path.join(T, 'aapt-r')
    if not os.path.exists(ap) or newest(APP_RES, MANIFEST, __file__) > os.path.getmtime(ap):
        lib_res = []
        for aar in aars:
            if os.path.isdir(os.path.join(aar, 'res')):
                out = os.path.join(T, 'aar-res', os.path.basename(aar))
                if not os.path.isdir(out):
                    rewrite_res(aar, out)
                lib_res.append(os.path.join(out, 'res'))
        extra = framework_extras([APP_RES] + lib_res)
        os.makedirs(r_dir, exist_ok=True)
        cmd = ['aapt', 'package', '-f', '--auto-add-overlay', '--no-version-vectors', '-M', MANIFEST,
               '-S', APP_RES] + [a for r in lib_res for a in ('-S', r)] + extra + \
              ['-I', FRAMEWORK, '-F', ap, '-J', r_dir, '--output-text-symbols', r_dir]
        run(*cmd)
        library_r(aars, os.path.join(r_dir, 'R.txt'))
    cfg = os.path.join(T, 'test-classes/com/android/tools')
    os.makedirs(cfg, exist_ok=True)
    with open(os.path.join(cfg, 'test_config.properties'), 'w') as f:
        f.write('android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.renvino.app\n'
                % (MANIFEST, ap))


main()
