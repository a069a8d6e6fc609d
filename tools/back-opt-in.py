# Debian's aapt knows the framework attributes of API 29, not android:enableOnBackInvokedCallback (API 33), which
# MainActivity's OnBackInvokedCallback needs. The build compiles the manifest with android:requestLegacyExternalStorage
# in its place; this gives that attribute the real id in the compiled manifest's resource map.
import struct, sys, zipfile

CARRIER, ENABLE_ON_BACK_INVOKED_CALLBACK = 0x01010603, 0x0101066C
apk = sys.argv[1]
with zipfile.ZipFile(apk) as z:
    entries = [(i, z.read(i)) for i in z.infolist()]
with zipfile.ZipFile(apk, 'w') as z:
    for info, data in entries:
        if info.filename == 'AndroidManifest.xml':
            pool = struct.unpack_from('<I', data, 12)[0]
            kind, head, size = struct.unpack_from('<HHI', data, 8 + pool)
            assert kind == 0x180, 'no resource map'
            ids = list(struct.unpack_from('<%dI' % ((size - head) // 4), data, 8 + pool + head))
            ids = [ENABLE_ON_BACK_INVOKED_CALLBACK if i == CARRIER else i for i in ids]
            data = data[:8 + pool + head] + struct.pack('<%dI' % len(ids), *ids) + data[8 + pool + size:]
        z.writestr(info, data)
