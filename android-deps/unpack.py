#!/usr/bin/env python3
"""Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes (classes.jar and
libs/*.jar) into target/classes, their res/ into target/res/<aar>/ with the fix-ups aapt2 needs against
Debian's framework-res.apk (API 29), and their packages into target/res/packages.txt."""
import io, os, re, sys, zipfile

target = sys.argv[1]
classes = os.path.join(target, "classes")
res_root = os.path.join(target, "res")
os.makedirs(classes, exist_ok=True)
os.makedirs(res_root, exist_ok=True)
QUALIFIED_NEW = re.compile(r"-v(\d+)$")
packages = []


def unjar(data):
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.namelist():
            if entry.endswith("/") or entry.startswith("META-INF/") and not entry.startswith("META-INF/services"):
                continue
            if entry.endswith("module-info.class"):
                continue
            out = os.path.join(classes, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(jar.read(entry))


def fix_values(text, macros):
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr name="android_lStar" format="float"/>', text)
    text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
    return re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)


for name in sorted(os.listdir(os.path.join(target, "aars"))):
    if not name.endswith(".aar"):
        continue
    stem = name[:-4]
    with zipfile.ZipFile(os.path.join(target, "aars", name)) as aar:
        entries = aar.namelist()
        for entry in entries:
            if entry == "classes.jar" or entry.startswith("libs/") and entry.endswith(".jar"):
                unjar(aar.read(entry))
        manifest = aar.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        res = [e for e in entries if e.startswith("res/") and not e.endswith("/")]
        res = [e for e in res if not (QUALIFIED_NEW.search(e.split("/")[1]) and
                                      int(QUALIFIED_NEW.search(e.split("/")[1]).group(1)) >= 30)]
        macros = {}
        for entry in res:
            if entry.startswith("res/values") and entry.endswith(".xml"):
                for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', aar.read(entry).decode("utf-8")):
                    macros[m.group(1)] = m.group(2)
        if not res:
            continue
        packages.append(package)
        for entry in res:
            out = os.path.join(res_root, stem, entry)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = aar.read(entry)
            if entry.endswith(".xml"):
                data = fix_values(data.decode("utf-8"), macros).encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)

with open(os.path.join(res_root, "packages.txt"), "w") as f:
    f.write("\n".join(sorted(set(packages))) + "\n")
