#!/usr/bin/env python3
"""The build's Android step, run by Maven in generate-sources (see pom.xml).

Usage: android_resources.py <project dir> <build dir> <framework-res.apk>

Maven copies the AARs (target/aars/main for the app, target/aars/all with the tests' too); this
unpacks each, puts its classes into target/classes (test-only AARs into target/test-classes),
compiles the app's and the libraries' resources with Debian's aapt into one R.java per package
and the resource APK, and writes com/android/tools/test_config.properties, through which
Robolectric finds the resources, the manifest and the assets.

The libraries' manifests are merged into the app's, as the Android build's manifest merger
would: their permissions and application components (providers, services, receivers,
activities, meta-data) join the app's, elements of the same name joining their children.
"""
import os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

project, build, framework = sys.argv[1:4]
aars = os.path.join(build, "aars")
unpacked = os.path.join(build, "aar")
gen = os.path.join(build, "generated-sources", "r")
# androidx.recyclerview's R is the app's own (src/main/java/androidx/recyclerview/R.java).
OWN_R = {"androidx.recyclerview"}


def unpack(name, src, classes_dir):
    """Unpacks one AAR and its jars (classes.jar and libs/*.jar) into classes_dir."""
    dest = os.path.join(unpacked, name)
    if not os.path.isdir(dest):
        with zipfile.ZipFile(src) as z:
            z.extractall(dest)
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
    for jar in jars:
        if not os.path.isfile(jar):
            continue
        with zipfile.ZipFile(jar) as z:
            for entry in z.namelist():
                if entry.endswith("/") or entry == "META-INF/MANIFEST.MF":
                    continue
                target = os.path.join(classes_dir, entry)
                os.makedirs(os.path.dirname(target), exist_ok=True)
                with z.open(entry) as i, open(target, "wb") as o:
                    shutil.copyfileobj(i, o)
    return dest


def order(names):
    # The old support library first, so that AndroidX's copies of shared classes win.
    return sorted(names, key=lambda n: (not n.startswith("com.android.support"), n))


main_aars = set(os.listdir(os.path.join(aars, "main")))
test_aars = set(os.listdir(os.path.join(aars, "all"))) - main_aars
libraries = []
for name in order(main_aars):
    libraries.append(unpack(name[:-4], os.path.join(aars, "main", name), os.path.join(build, "classes")))
test_libraries = [unpack(name[:-4], os.path.join(aars, "all", name), os.path.join(build, "test-classes"))
                  for name in order(test_aars)]

ANDROID = "http://schemas.android.com/apk/res/android"
TOOLS = "http://schemas.android.com/tools"
ET.register_namespace("android", ANDROID)
ET.register_namespace("tools", TOOLS)


def key(element):
    return element.tag, element.get("{%s}name" % ANDROID)


def merge_into(target, source):
    for child in source:
        if not isinstance(child.tag, str) or child.get("{%s}node" % TOOLS) == "remove":
            continue
        same = [t for t in target if key(t) == key(child)] if key(child)[1] else []
        if same:
            merge_into(same[0], child)
        else:
            target.append(child)


app_manifest = ET.parse(os.path.join(project, "src/main/AndroidManifest.xml"))
app_package = app_manifest.getroot().get("package")
for lib in libraries + test_libraries:
    text = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
    lib_manifest = ET.fromstring(text.replace("${applicationId}", app_package))
    for permission in lib_manifest.findall("uses-permission"):
        merge_into(app_manifest.getroot(), [permission])
    for application in lib_manifest.findall("application"):
        merge_into(app_manifest.getroot().find("application"), application)
merged_manifest = os.path.join(build, "AndroidManifest.xml")
app_manifest.write(merged_manifest, encoding="utf-8", xml_declaration=True)

# aapt v1 rejects a few things in current AARs' values; rewrite the unpacked copies.
STYLEABLE = re.compile(r"<declare-styleable\b.*?</declare-styleable>", re.S)
ATTR = re.compile(r'<attr\b[^>]*?name="([\w:]+)"[^>]*?(/>|>.*?</attr>)', re.S)
defined = set()
for lib in libraries:
    res = os.path.join(lib, "res")
    if "com.android.support" in os.path.basename(lib) or not os.path.isdir(res):
        continue
    for d in [d for d in os.listdir(res) if d.startswith("values")]:
        for f in os.listdir(os.path.join(res, d)):
            text = open(os.path.join(res, d, f), encoding="utf-8").read()
            defined.update(a.group(1) for a in ATTR.finditer(text)
                           if "format=" in a.group(0) or "<enum" in a.group(0) or "<flag" in a.group(0))

for lib in libraries + test_libraries:
    res = os.path.join(lib, "res")
    if not os.path.isdir(res):
        continue
    support = "com.android.support" in os.path.basename(lib)
    for d in os.listdir(res):
        if not d.startswith("values"):
            continue
        for f in os.listdir(os.path.join(res, d)):
            path = os.path.join(res, d, f)
            text = old = open(path, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = text.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            if support:
                # The support library and AndroidX define the same attributes: keep AndroidX's.
                text = STYLEABLE.sub(lambda s: ATTR.sub(
                    lambda a: '<attr name="%s"/>' % a.group(1) if a.group(1) in defined else a.group(0),
                    s.group(0)), text)
            if text != old:
                open(path, "w", encoding="utf-8").write(text)

packages = []
for lib in libraries:
    rtxt = os.path.join(lib, "R.txt")
    if not os.path.isfile(rtxt) or os.path.getsize(rtxt) == 0:
        continue
    manifest = open(os.path.join(lib, "AndroidManifest.xml"), encoding="utf-8").read()
    package = re.search(r'package="([^"]+)"', manifest).group(1)
    if package not in OWN_R and package not in packages:
        packages.append(package)

shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
command = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", gen,
           "-M", merged_manifest, "-I", framework,
           "-S", os.path.join(project, "src/main/res")]
# The first -S wins: the app's, then AndroidX's over the old support library's.
for lib in sorted(libraries + test_libraries, key=lambda l: "com.android.support" in os.path.basename(l)):
    if os.path.isdir(os.path.join(lib, "res")):
        command += ["-S", os.path.join(lib, "res")]
command += ["-A", os.path.join(project, "src/main/assets"),
            "--extra-packages", ":".join(packages), "-F", os.path.join(build, "resources.ap_")]
subprocess.run(command, check=True)

config = os.path.join(build, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as out:
    out.write("android_resource_apk=%s\n" % os.path.join(build, "resources.ap_"))
    out.write("android_merged_manifest=%s\n" % merged_manifest)
    out.write("android_merged_assets=%s\n" % os.path.join(project, "src/main/assets"))
    out.write("android_custom_package=com.landaria\n")
