#!/usr/bin/env python3
"""The resource step of the build (run by Maven in generate-sources, from the project's root).

Unpacks the AARs that Maven copied to target/aar: their classes go to target/classes, their res/
(with the two changes aapt v1 needs) next to the app's own. Pins every app resource to its value
in R.java (values/public.xml in the copy of src/main/res; layout ids are declared there too),
runs Debian's aapt to make the resource apk that Robolectric loads and the libraries' R classes,
and writes Robolectric's test_config.properties.
"""
import glob, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TARGET = "target"
APP_R = "src/main/java/com/zenvorix/app/R.java"
KEPT_R = [APP_R, "src/main/java/androidx/recyclerview/R.java"]
FILE_TYPES = ("layout", "drawable", "mipmap", "raw", "xml", "anim", "animator", "font", "menu", "color")
VALUE_TYPES = {"string": "string", "color": "color", "dimen": "dimen", "style": "style",
               "string-array": "array", "integer": "integer", "bool": "bool", "plurals": "plurals"}


def unpack_aars():
    packages, res_dirs = [], []
    for aar in sorted(glob.glob(os.path.join(TARGET, "aar", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            names = z.namelist()
            for jar in [n for n in names if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
                with z.open(jar) as f, zipfile.ZipFile(f) as classes:
                    for member in classes.namelist():
                        if member.endswith(".class"):
                            classes.extract(member, os.path.join(TARGET, "classes"))
            manifest = z.read("AndroidManifest.xml").decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            res_members = [n for n in names if n.startswith("res/") and not n.endswith("/")]
            if not res_members:
                continue
            out = os.path.join(TARGET, "aar-res", name)
            shutil.rmtree(out, ignore_errors=True)
            for member in res_members:
                z.extract(member, out)
            res_dirs.append(os.path.join(out, "res"))
    for xml in glob.glob(os.path.join(TARGET, "aar-res", "*", "res", "values*", "*.xml")):
        with open(xml, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r"<id\s+name=", '<item type="id" name=', text)
        fixed = re.sub(r'\s*<attr name="android:lStar"\s*/>', "", fixed)
        fixed = re.sub(r'\s+android:lStar="[^"]*"', "", fixed)
        if fixed != text:
            with open(xml, "w", encoding="utf-8") as f:
                f.write(fixed)
    for xml in glob.glob(os.path.join(TARGET, "aar-res", "*", "res", "*", "*.xml")):
        with open(xml, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'\s+android:lStar="[^"]*"', "", text)
        if fixed != text:
            with open(xml, "w", encoding="utf-8") as f:
                f.write(fixed)
    return packages, res_dirs


def r_values():
    values, kind = {}, None
    with open(APP_R, encoding="utf-8") as f:
        for line in f:
            m = re.search(r"static final class (\w+)", line)
            if m:
                kind = m.group(1)
            m = re.search(r"static int (\w+) = (0x[0-9a-fA-F]+);", line)
            if m:
                values[(kind, m.group(1))] = m.group(2)
    return values


def defined(res):
    names = set()
    for path in glob.glob(os.path.join(res, "*", "*")):
        folder = os.path.basename(os.path.dirname(path)).split("-")[0]
        base = os.path.basename(path)
        if folder in FILE_TYPES:
            names.add((folder, base.split(".")[0]))
        if path.endswith(".xml"):
            with open(path, encoding="utf-8") as f:
                names.update(("id", i) for i in re.findall(r"@\+id/(\w+)", f.read()))
        if folder == "values" and path.endswith(".xml"):
            for element in ET.parse(path).getroot():
                kind = element.get("type") if element.tag == "item" else VALUE_TYPES.get(element.tag)
                if kind and element.get("name"):
                    names.add((kind, element.get("name").replace(".", "_")))
    return names


def main():
    packages, res_dirs = unpack_aars()
    app_res = os.path.join(TARGET, "res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree("src/main/res", app_res)
    values = r_values()
    pins = sorted(key for key in defined(app_res) if key in values)
    style_names = {}
    for path in glob.glob(os.path.join(app_res, "values", "*.xml")):
        for element in ET.parse(path).getroot():
            if element.tag == "style":
                style_names[element.get("name").replace(".", "_")] = element.get("name")
    with open(os.path.join(app_res, "values", "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for kind, name in pins:
            real = style_names.get(name, name) if kind == "style" else name
            if kind == "id":
                f.write(f'    <item type="id" name="{name}"/>\n')
            f.write(f'    <public type="{kind}" name="{real}" id="{values[(kind, name)]}"/>\n')
        f.write("</resources>\n")
    gen = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    apk = os.path.abspath(os.path.join(TARGET, "resources.ap_"))
    command = ["aapt", "package", "-f", "-m", "-J", gen, "-M", "src/main/AndroidManifest.xml",
               "-S", app_res]
    for res in res_dirs:
        command += ["-S", res]
    command += ["--auto-add-overlay", "--extra-packages", ":".join(packages),
                "-I", FRAMEWORK, "-F", apk]
    subprocess.run(command, check=True)
    for kept in KEPT_R:
        generated = os.path.join(gen, os.path.relpath(kept, "src/main/java"))
        if os.path.exists(generated):
            os.remove(generated)
    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write(f"android_resource_apk={apk}\n")
        f.write(f"android_merged_manifest={os.path.abspath('src/main/AndroidManifest.xml')}\n")
        f.write("android_custom_package=com.zenvorix.app\n")


if __name__ == "__main__":
    sys.exit(main())
