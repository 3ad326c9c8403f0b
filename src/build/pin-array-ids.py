#!/usr/bin/env python3
"""Gives the string arrays the type id 0x01 (ids 0x7f01xxxx), which the code reads by number.

Debian's aapt (aapt1) always puts "attr" at type 0x01 and refuses a public.xml that moves it,
so after `aapt package` this swaps the type ids of "attr" and "array" in resources.arsc inside
the given .ap_ and in the generated R.java files.
Usage: pin-array-ids.py <resources.ap_> <R source dir>
"""
import os
import re
import struct
import sys
import zipfile


def swap(arsc, a, b):
    data = bytearray(arsc)
    offset = struct.unpack_from('<H', data, 2)[0]
    while offset < len(data):
        kind, header, size = struct.unpack_from('<HHI', data, offset)
        if kind == 0x0200:  # package: its type-name pool, then typeSpec (0x202) and type (0x201) chunks
            pool = offset + struct.unpack_from('<I', data, offset + 268)[0]
            names = pool + struct.unpack_from('<H', data, pool + 2)[0]
            first, second = (struct.unpack_from('<I', data, names + 4 * (i - 1))[0] for i in (a, b))
            struct.pack_into('<I', data, names + 4 * (a - 1), second)
            struct.pack_into('<I', data, names + 4 * (b - 1), first)
            chunk = offset + header
            while chunk < offset + size:
                ckind, _, csize = struct.unpack_from('<HHI', data, chunk)
                if ckind in (0x0201, 0x0202) and data[chunk + 8] in (a, b):
                    data[chunk + 8] = b if data[chunk + 8] == a else a
                chunk += csize
        offset += size
    return bytes(data)


def main(apk, rdir):
    java = os.path.join(rdir, 'com', 'obdaza', 'R.java')
    array = int(re.search(r'class array \{[^}]*?=0x7f(\w\w)', open(java).read()).group(1), 16)
    if array == 1:
        return
    with zipfile.ZipFile(apk) as z:
        entries = [(i, z.read(i.filename)) for i in z.infolist()]
    with zipfile.ZipFile(apk, 'w') as z:
        for info, content in entries:
            z.writestr(info, swap(content, 1, array) if info.filename == 'resources.arsc' else content)
    ids = {'array': '0x7f01', 'attr': '0x7f%02x' % array}
    for root, _, files in os.walk(rdir):
        for name in files:
            path = os.path.join(root, name)
            text = re.sub(r'(class (array|attr) \{.*?\n    \})',
                          lambda m: re.sub(r'0x7f\w\w', ids[m.group(2)], m.group(1)),
                          open(path).read(), flags=re.S)
            open(path, 'w').write(text)


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
