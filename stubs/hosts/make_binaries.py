# Writes the binary data files of the vendor's servers stand-in (VendorServer): the solid-colour
# skin images named by each host's keypage.aspx and button pages, and the two firmware images.
# Run from stubs/hosts: python3 make_binaries.py
import os, struct, zlib

BG = {'CARBON': (40, 40, 48), 'SILVER': (190, 192, 200), 'KEYDIY': (0, 120, 130)}
# control number (1 unlock, 2 lock, 3 panic, 4 trunk, 5 led, 6 and 7 unplaced) -> normal colour
BUTTON = {1: (40, 170, 60), 2: (200, 40, 40), 3: (240, 140, 0), 4: (40, 90, 210),
          5: (250, 220, 30), 6: (130, 130, 130), 7: (140, 60, 170)}


def png(path, w, h, rgb):
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = (b'\0' + bytes(rgb) * w) * h
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


for host in sorted(os.listdir('vendor')):
    page = os.path.join('vendor', host, 'keypage.aspx')
    if not os.path.exists(page):
        continue
    for entry in open(page).read().split('#|')[0].split('#'):
        key_id, name = entry.split(',')
        png(f'vendor/{host}/keyimg/bgimg/{name.lower()}.png', 18, 32, BG[name])
        btn = f'vendor/{host}/btnpage.aspx/keyid={key_id}'
        if 'KEYDIY' in entry or not os.path.exists(btn):
            continue
        for item in open(btn).read().split('#|')[0].split('#'):
            control, shown = item.split(',')[:2]
            rgb = BUTTON[int(control)]
            if shown != '0':  # pressed image: darker
                rgb = tuple(c // 2 for c in rgb)
            png(f'vendor/{host}/keyimg/{name.lower()}/{control}{shown}.png', 16, 16, rgb)


def crc16(data):  # CRC-16/XMODEM
    crc = 0
    for b in data:
        crc ^= b << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021 if crc & 0x8000 else crc << 1) & 0xFFFF
    return crc


# OAD image: 16-byte header, then the body; 2048 bytes, a whole number of 16-byte blocks
for kind, version in (('a', 0x0010), ('b', 0x0011)):  # version bit 0: 0 = image A, 1 = image B
    size = 2048
    rest = struct.pack('<HH', version, size // 4) + b'KDIY' + b'\xff' * 4
    rest += bytes((i * 7 + version) & 0xFF for i in range(size - 16))
    with open(f'vendor/127.0.0.1/andriod/fw/keydiy_{kind}.bin', 'wb') as f:
        f.write(struct.pack('<HH', crc16(rest), 0xFFFF) + rest)
