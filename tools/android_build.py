#!/usr/bin/env python3
"""Android build step that Maven has no plugin for (run by pom.xml in generate-sources).

1. Unpacks the AARs that maven-dependency-plugin copied to target/aar/: the classes of the main
   ones go to target/classes, those of the test ones (androidx.test) to target/test-classes.
2. Rewrites the few AAR resource values that Debian's aapt (v1) rejects.
3. Compiles src/main/res with the AARs' res/ against framework-res.apk into target/app.ap_ (read by
   Robolectric through test_config.properties) and writes the libraries' R classes. The app's own
   R and androidx.recyclerview.R are committed; res/values/public.xml keeps their numbers.
"""
import glob
import os
import re
import subprocess
import sys
import zipfile

TARGET = 'target'
FRAMEWORK_RES = sys.argv[1] if len(sys.argv) > 1 else '/usr/share/android-framework-res/framework-res.apk'
COMMITTED_R = {'com.velnevan.app', 'androidx.recyclerview'}


def unpack(aar, classes_dir):
    out = os.path.join(TARGET, 'aar', 'unpacked', os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, 'classes.jar')] + glob.glob(os.path.join(out, 'libs', '*.jar')):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                z.extractall(classes_dir, [n for n in z.namelist() if not n.startswith('META-INF/')])
    return out


def fix_values(res_dir):
    for path in glob.glob(os.path.join(res_dir, 'values*', '*.xml')):
        with open(path, encoding='utf-8') as f:
            text = f.read()
        fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', fixed)
        fixed = re.sub(r'<attr name="(android:[^"]+)" format="[^"]*"', r'<attr name="\1"', fixed)
        if fixed != text:
            with open(path, 'w', encoding='utf-8') as f:
                f.write(fixed)


def main():
    os.makedirs(os.path.join(TARGET, 'classes'), exist_ok=True)
    os.makedirs(os.path.join(TARGET, 'test-classes'), exist_ok=True)
    for aar in glob.glob(os.path.join(TARGET, 'aar', 'test', '*.aar')):
        unpack(aar, os.path.join(TARGET, 'test-classes'))

    res_dirs, packages, ids = [], [], set()
    for aar in sorted(glob.glob(os.path.join(TARGET, 'aar', 'main', '*.aar'))):
        out = unpack(aar, os.path.join(TARGET, 'classes'))
        with open(os.path.join(out, 'AndroidManifest.xml'), encoding='utf-8') as f:
            package = re.search(r'package="([^"]+)"', f.read()).group(1)
        if package not in COMMITTED_R and package not in packages:
            packages.append(package)
        r_txt = os.path.join(out, 'R.txt')
        if os.path.exists(r_txt):
            with open(r_txt, encoding='utf-8') as f:
                ids.update(m.group(1) for m in re.finditer(r'^int id (\w+) ', f.read(), re.M))
        res = os.path.join(out, 'res')
        if os.path.isdir(res):
            fix_values(res)
            res_dirs.append(res)

    # Library layouts use @id/x before any @+id/x; aapt v1 needs every library id declared.
    ids_dir = os.path.join(TARGET, 'aar', 'ids')
    os.makedirs(os.path.join(ids_dir, 'values'), exist_ok=True)
    with open(os.path.join(ids_dir, 'values', 'ids.xml'), 'w', encoding='utf-8') as f:
        f.write('<resources>\n' + ''.join('<item type="id" name="%s"/>\n' % i for i in sorted(ids))
                + '</resources>\n')

    gen = os.path.join(TARGET, 'generated-sources', 'aapt')
    os.makedirs(gen, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--non-constant-id',
           '-M', 'src/main/AndroidManifest.xml', '-I', FRAMEWORK_RES, '-J', gen,
           '-F', os.path.join(TARGET, 'app.ap_'), '-S', 'src/main/res', '-S', ids_dir]
    for res in res_dirs:
        cmd += ['-S', res]
    cmd += ['--custom-package', packages[0], '--extra-packages', ':'.join(packages[1:])]
    subprocess.run(cmd, check=True)


if __name__ == '__main__':
    main()
