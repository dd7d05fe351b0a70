#!/usr/bin/env python3
"""generate-sources step of the sdk module.
1. Copies every NNN_*/src/main/java, sdk/src/main/java and stubs/ into target/generated-sources/all,
   leaving out each file that README.md lists under "Left out of the build"; fails when two roots
   give the same path.
2. Links the AARs' res (prepared by android-deps) and sdk/src/main/res with aapt2 against
   framework-res.apk into target/resources.apk and the R classes (target/generated-sources/r), and
   points Robolectric at them (com/android/tools/test_config.properties).
With the argument "example" it links the example host's resources and merged manifest instead."""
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


def link(module, manifest, extra_res, args):
    """Links the AARs' res, the sdk's and extra_res into module/target/resources.apk and R classes.
    The sdk emits its resource ids (target/ids.txt); the example keeps them stable, since the sdk's
    compiled code holds them as constants."""
    deps_res = os.path.join(top, "android-deps", "target", "res")
    out = os.path.join(module, "target")
    flat = os.path.join(out, "res-flat")
    os.makedirs(flat, exist_ok=True)
    dirs = sorted(glob.glob(os.path.join(deps_res, "*", "res"))) + [os.path.join(sdk, "src", "main", "res")] + extra_res
    zips = []
    for i, d in enumerate(dirs):
        if not os.path.isdir(d):
            continue
        z = os.path.join(flat, f"{i:02d}.zip")
        subprocess.run(["aapt2", "compile", "--dir", d, "-o", z], check=True)
        zips.append(z)
    r_dir = os.path.join(out, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    apk = os.path.join(out, "resources.apk")
    cmd = ["aapt2", "link", "-I", framework, "--manifest", manifest, "-o", apk, "--java", r_dir,
           "--auto-add-overlay"] + args
    for z in zips:
        cmd += ["-R", z]
    subprocess.run(cmd, check=True)
    config = os.path.join(out, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    package = re.search(r'package="([^"]+)"', open(manifest).read()).group(1)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_resource_apk={apk}\nandroid_merged_manifest={manifest}\n"
                f"android_custom_package={package}\n")


def merged_example_manifest():
    """The example's manifest with the sdk's permissions and application entries merged in."""
    text = open(os.path.join(top, "example", "src", "main", "AndroidManifest.xml")).read()
    lib = open(os.path.join(sdk, "src", "main", "AndroidManifest.xml")).read()
    permissions = "".join(re.findall(r"\s*<uses-permission[^>]*/>", lib))
    entries = re.search(r"<application>(.*)</application>", lib, re.S).group(1)
    text = text.replace("<application", permissions.strip() + "\n\n    <application", 1)
    text = text.replace("</application>", entries.strip() + "\n    </application>", 1)
    merged = os.path.join(top, "example", "target", "AndroidManifest.xml")
    os.makedirs(os.path.dirname(merged), exist_ok=True)
    open(merged, "w").write(text)
    return merged


if len(sys.argv) > 2 and sys.argv[2] == "example":
    # aapt2 keeps only the stable ids of the package it links: the sdk's are renamed to the example's
    manifest = merged_example_manifest()
    ids = os.path.join(top, "example", "target", "ids.txt")
    sdk_ids = open(os.path.join(target, "ids.txt")).read()
    open(ids, "w").write(re.sub(r"^tv\.belsario:", "tv.belsario.example:", sdk_ids, flags=re.M))
    link(os.path.join(top, "example"), manifest,
         [os.path.join(top, "example", "src", "main", "res")], ["--stable-ids", ids])
else:
    gather()
    packages = open(os.path.join(top, "android-deps", "target", "res", "packages.txt")).read().split()
    link(sdk, os.path.join(sdk, "src", "main", "AndroidManifest.xml"), [],
         ["--emit-ids", os.path.join(target, "ids.txt"), "--extra-packages", ":".join(packages)])
