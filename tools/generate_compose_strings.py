#!/usr/bin/env python3
"""Makes what the Compose resources library reads from composeResources/values/strings.xml.

Writes, as the Compose Gradle plugin would:
- 002_mp/src/main/composeResources/values/strings.commonMain.cvr: one line per resource,
  `string|NAME|BASE64` or `plurals|NAME|QUANTITY:BASE64,...` (UTF-8 text, base64 encoded);
- the accessors String<N>_commonMain.kt (100 names each, more when over 2,300, in sorted order) and Plurals0_commonMain.kt
  in 002_mp/.../shared/generated/resources/, each ResourceItem naming its line's byte offset and size.

Run from the repo root: python3 tools/generate_compose_strings.py
"""
import base64
import os
import re
import xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
VALUES = os.path.join(ROOT, "002_mp/src/main/composeResources/values")
KT_DIR = os.path.join(ROOT, "002_mp/src/main/java/ua/fenvovan/mp/shared/generated/resources")
PACKAGE = "ua.fenvovan.mp.shared.generated.resources"
CVR = "values/strings.commonMain.cvr"
# ActualResourceCollectors.kt calls the collectors String0..String22.
STRING_FILES = 23

ESCAPES = {"n": "\n", "t": "\t", "'": "'", '"': '"', "\\": "\\", "@": "@", "?": "?"}


def unescape(text):
    # Android-style escapes as the Compose plugin reads them: \n \t \' \" \\ \uXXXX.
    def repl(m):
        if m.group(1):
            return chr(int(m.group(1), 16))
        return ESCAPES.get(m.group(2), m.group(2))
    return re.sub(r"\\(?:u([0-9a-fA-F]{4})|(.))", repl, text or "")


def b64(text):
    return base64.b64encode(text.encode("utf-8")).decode("ascii")


def header(imports):
    lines = ["@file:OptIn(InternalResourceApi::class)", "", f"package {PACKAGE}", ""]
    lines += [f"import org.jetbrains.compose.resources.{i}" for i in sorted(imports)]
    lines += ["", f'private const val MD: String = "composeResources/{PACKAGE}/"', ""]
    return lines


def accessor(kind, type_name, name, offset, size):
    return (
        f'internal val Res.{kind}.{name}: {type_name} by lazy {{ {type_name}("{kind}:{name}", "{name}", '
        f'setOf(ResourceItem(setOf(), "${{MD}}{CVR}", {offset}, {size}))) }}'
    )


def write_kt(file_name, kind, type_name, collector, items):
    lines = header(["InternalResourceApi", "ResourceItem", type_name])
    lines += [accessor(kind, type_name, name, offset, size) for name, offset, size in items]
    lines += ["", "@InternalResourceApi", f"internal fun {collector}(map: MutableMap<String, {type_name}>) {{"]
    lines += [f'  map.put("{name}", Res.{kind}.{name})' for name, _, _ in items]
    lines += ["}", ""]
    with open(os.path.join(KT_DIR, file_name), "w", encoding="utf-8") as f:
        f.write("\n".join(lines))


def main():
    root = ET.parse(os.path.join(VALUES, "strings.xml")).getroot()
    strings = {e.get("name"): unescape(e.text) for e in root.findall("string")}
    plurals = {
        e.get("name"): [(i.get("quantity"), unescape(i.text)) for i in e.findall("item")]
        for e in root.findall("plurals")
    }
    entries = [(name, f"string|{name}|{b64(text)}") for name, text in sorted(strings.items())]
    entries += [
        (name, f"plurals|{name}|" + ",".join(f"{q}:{b64(t)}" for q, t in items))
        for name, items in sorted(plurals.items())
    ]
    # Byte offset and size of each line (without its newline) in the .cvr file.
    where, offset, out = {}, 0, []
    for name, line in entries:
        data = line.encode("utf-8")
        where[(line.split("|", 1)[0], name)] = (offset, len(data))
        out.append(data)
        offset += len(data) + 1
    with open(os.path.join(VALUES, "strings.commonMain.cvr"), "wb") as f:
        f.write(b"\n".join(out) + b"\n")

    names = sorted(strings)
    size = max(100, -(-len(names) // STRING_FILES))
    for i in range(STRING_FILES):
        chunk = [(x, *where[("string", x)]) for x in names[i * size:(i + 1) * size]]
        write_kt(f"String{i}_commonMain.kt", "string", "StringResource", f"_collectCommonMainString{i}Resources", chunk)
    write_kt(
        "Plurals0_commonMain.kt", "plurals", "PluralStringResource", "_collectCommonMainPlurals0Resources",
        [(x, *where[("plurals", x)]) for x in sorted(plurals)],
    )


if __name__ == "__main__":
    main()
