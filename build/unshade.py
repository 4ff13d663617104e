"""Puts com.intellij back where the Kotlin compiler has it in a compiler plugin jar built for the
embeddable compiler (which moves com.intellij under org.jetbrains.kotlin): kotlin-maven-plugin runs
the plain compiler, which loads such a plugin only so. Rewrites each jar given in place; a jar
already rewritten stays as it is."""
import os
import sys
import zipfile

from jetify import rewrite

MAP = [("org/jetbrains/kotlin/com/intellij/", "com/intellij/")]
MAP += [(a.replace("/", "."), b.replace("/", ".")) for a, b in MAP]

for path in sys.argv[1:]:
    with zipfile.ZipFile(path) as jar:
        entries = [(info, jar.read(info)) for info in jar.infolist()]
    if not any(info.filename.endswith(".class") and b"org/jetbrains/kotlin/com/intellij/" in data
               for info, data in entries):
        continue
    with zipfile.ZipFile(path + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        for info, data in entries:
            out.writestr(info, rewrite(data, MAP) if info.filename.endswith(".class") else data)
    os.replace(path + ".tmp", path)
