#!/usr/bin/env python3
"""generate-sources step of the sdk module.
1. Copies every NNN_*/src/main/java, sdk/src/main/java and stubs/ into target/generated-sources/all,
   leaving out each file that README.md lists under "Left out of the build"; fails when two roots
   give the same path.
2. Links the AARs' res (prepared by android-deps) and sdk/src/main/res with aapt2 against
   framework-res.apk into target/resources.apk and the R classes (target/generated-sources/r), and
   points Robolectric at them (com/android/tools/test_config.properties)."""
import glob, os, re, shutil, subprocess, sys

sdk = os.path.dirname(os.path.abspath(__file__))
top = os.path.dirname(sdk)
target = os.path.join(sdk, "target")
framework = sys.argv[1]


def left_out():
    text = open(os.path.join(top, "README.md"), encoding="utf-8").read()
    section = text.split("## Left out of the build", 1)[1].split("\n## ", 1)[0]
    return set(re.findall(r"^\| `([^`]+)` \|", section, re.M))


def gather():
    excluded = left_out()
    roots = sorted(glob.glob(os.path.join(top, "[0-9][0-9][0-9]_*", "src", "main", "java")))
    roots += [os.path.join(sdk, "src", "main", "java"), os.path.join(top, "stubs")]
    out = os.path.join(target, "generated-sources", "all")
    shutil.rmtree(out, ignore_errors=True)
    seen, found = {}, set()
    for root in roots:
        for folder, _, files in os.walk(root):
            for name in files:
                if not name.endswith((".java", ".kt")):
                    continue
                path = os.path.join(folder, name)
                rel_top = os.path.relpath(path, top)
                if rel_top in excluded:
                    found.add(rel_top)
                    continue
                rel = os.path.relpath(path, root)
                if rel in seen:
                    sys.exit(f"two roots give {rel}: {seen[rel]} and {rel_top}")
                seen[rel] = rel_top
                os.makedirs(os.path.dirname(os.path.join(out, rel)), exist_ok=True)
                shutil.copy(path, os.path.join(out, rel))
    if excluded - found:
        sys.exit("README leaves out files that do not exist: " + ", ".join(sorted(excluded - found)))


def link():
    deps_res = os.path.join(top, "android-deps", "target", "res")
    flat = os.path.join(target, "res-flat")
    os.makedirs(flat, exist_ok=True)
    dirs = sorted(glob.glob(os.path.join(deps_res, "*", "res"))) + [os.path.join(sdk, "src", "main", "res")]
    zips = []
    for d in dirs:
        if not os.path.isdir(d):
            continue
        name = os.path.basename(os.path.dirname(d))
        z = os.path.join(flat, name + ".zip")
        subprocess.run(["aapt2", "compile", "--dir", d, "-o", z], check=True)
        zips.append(z)
    packages = open(os.path.join(deps_res, "packages.txt")).read().split()
    r_dir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(target, "resources.apk")
    manifest = os.path.join(sdk, "src", "main", "AndroidManifest.xml")
    cmd = ["aapt2", "link", "-I", framework, "--manifest", manifest, "-o", apk, "--java", r_dir,
           "--auto-add-overlay", "--extra-packages", ":".join(packages)]
    for z in zips:
        cmd += ["-R", z]
    subprocess.run(cmd, check=True)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
                "android_custom_package=tv.belsario\n")


gather()
link()
