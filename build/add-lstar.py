"""Adds android:lStar (API 31, id 0x01010647) to the ColorStateListItem styleable of aapt's R.java
files: Debian's aapt links against API 29, where the attribute does not exist, so the AARs'
<attr name="android:lStar"/> was dropped before linking. The array stays sorted by id and every
ColorStateListItem_* index follows its attribute."""
import re
import sys

LSTAR = 0x01010647

for path in sys.argv[1:]:
    src = open(path).read()
    m = re.search(r'(public static final int\[\] ColorStateListItem\s*=\s*\{)([^}]*)(\};)', src)
    if not m:
        continue
    old = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(2))]
    new = sorted(old + [LSTAR])
    body = ', '.join('0x%08x' % v for v in new)
    src = src[:m.start(2)] + body + src[m.end(2):]

    def reindex(mm):
        return '%s%d;' % (mm.group(1), new.index(old[int(mm.group(2))]))

    src = re.sub(r'(public static final int ColorStateListItem_\w+\s*=\s*)(\d+);', reindex, src)
    src = src.replace('public static final int[] ColorStateListItem',
                      'public static final int ColorStateListItem_android_lStar = %d;\n'
                      '        public static final int[] ColorStateListItem' % new.index(LSTAR), 1)
    open(path, 'w').write(src)
