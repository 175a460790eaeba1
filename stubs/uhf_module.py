#!/usr/bin/env python3
"""Stand-in for the handheld's UHF RFID reader module (a device), Python 3 standard library only.

It opens a pseudo-terminal, links its device at the path given, loads its tags from a JSON file
and answers the URF520 commands that arrive in UFC frames. While inventory runs it streams a tag
report for each tag in the field, honouring the inventory filter and the embedded read, and it
performs read, write, lock and kill by their filter clause, passwords and lock states.

    python3 stubs/uhf_module.py stubs/tags.json --link /tmp/uhf0

A tag: {"epc": hex, "tid": hex, "user": hex, "access_password": 8 hex, "kill_password": 8 hex,
"rssi": dBm}. It prints "ready <path>" once the device can be opened.
"""
import argparse
import atexit
import json
import os
import pty
import re
import select
import signal
import sys
import termios
import time

ACK, NAK = "\x06", "\x15"
CMD_HEAD = b"\x7e\x01\x30\x30\x30\x30"
CMD_TAIL = b";\x03"
REPLY_HEAD = b"\x02\x01\x30\x30\x30\x30#"
DATA_HEAD = b"\xaa\x55\xbb\xcc"
ROUND_SECONDS = 0.2

# Error codes a NAK carries.
NO_TAG, PASSWORD, LOCKED, OVERRUN = "1", "2", "3", "4"
# Lock states.
UNLOCKED, LOCK, PERM_UNLOCKED, PERM_LOCKED = 0, 1, 2, 3
# MemoryAreaLock ordinals, and the URF520 lock operators LOCK, UNLOCK, LOCK_PEM, UNLOCK_PEM.
LOCK_AREAS = ["EPC", "USER", "ACCESS_PWD", "KILL_PWD"]
LOCK_OPERATORS = [LOCK, UNLOCKED, PERM_LOCKED, PERM_UNLOCKED]
# Filter areas EPC, TID, USER are banks 1, 2, 3.
FILTER_BANKS = [1, 2, 3]

FILTER = re.compile(r"^([0-9A-Fa-f]{8})([WK])([0-2])M(\d+)P(\d+)L([0-9A-Fa-f]*)V")


def crc16(data):
    """CRC-16/GENIBUS, the Gen2 StoredCRC over PC and EPC."""
    crc = 0xFFFF
    for byte in data:
        crc ^= byte << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
            crc &= 0xFFFF
    return crc ^ 0xFFFF


class Tag:
    def __init__(self, spec):
        epc = bytes.fromhex(spec["epc"])
        pc = (len(epc) // 2) << 11
        self.banks = {
            0: bytearray(bytes.fromhex(spec.get("kill_password", "00000000"))
                         + bytes.fromhex(spec.get("access_password", "00000000"))),
            1: bytearray(b"\0\0" + pc.to_bytes(2, "big") + epc),
            2: bytearray(bytes.fromhex(spec.get("tid", ""))),
            3: bytearray(bytes.fromhex(spec.get("user", ""))),
        }
        self.update_crc()
        self.rssi = int(spec.get("rssi", -50))
        self.locks = {"EPC": UNLOCKED, "USER": UNLOCKED, "ACCESS_PWD": UNLOCKED, "KILL_PWD": UNLOCKED}
        self.killed = False

    def update_crc(self):
        self.banks[1][0:2] = crc16(self.banks[1][2:]).to_bytes(2, "big")

    @property
    def epc(self):
        words = self.banks[1][2] >> 3
        return bytes(self.banks[1][4:4 + 2 * words])

    @property
    def access(self):
        return bytes(self.banks[0][4:8])

    @property
    def kill(self):
        return bytes(self.banks[0][0:4])

    def matches(self, bank, start_bit, length_bits, value):
        memory = int.from_bytes(self.banks[bank], "big") if self.banks[bank] else 0
        size = 8 * len(self.banks[bank])
        if start_bit + length_bits > size:
            return False
        if length_bits == 0:
            return True
        got = (memory >> (size - start_bit - length_bits)) & ((1 << length_bits) - 1)
        want = int.from_bytes(value, "big") >> max(0, 8 * len(value) - length_bits) if value else 0
        return got == want

    def secured(self, password):
        """None when a password was given and is wrong; else whether the tag is in the secured state."""
        if password != b"\0\0\0\0" and password != self.access:
            return None
        return self.access == b"\0\0\0\0" or password == self.access

    def lock_area(self, bank, word):
        if bank == 0:
            return "KILL_PWD" if word < 2 else "ACCESS_PWD"
        return {1: "EPC", 3: "USER"}.get(bank)

    def read(self, bank, word, count, password):
        secured = self.secured(password)
        if secured is None:
            return None, PASSWORD
        if bank == 0 and not secured and any(
                self.locks[self.lock_area(0, w)] in (LOCK, PERM_LOCKED) for w in range(word, word + count)):
            return None, LOCKED
        if 2 * (word + count) > len(self.banks[bank]):
            return None, OVERRUN
        return bytes(self.banks[bank][2 * word:2 * (word + count)]), None

    def write(self, bank, word, data, password):
        secured = self.secured(password)
        if secured is None:
            return PASSWORD
        if 2 * word + len(data) > len(self.banks[bank]):
            return OVERRUN
        for w in range(word, word + len(data) // 2):
            area = self.lock_area(bank, w)
            state = self.locks[area] if area else PERM_LOCKED
            if state == PERM_LOCKED or (state == LOCK and not secured):
                return LOCKED
        self.banks[bank][2 * word:2 * word + len(data)] = data
        if bank == 1:
            self.update_crc()
        return None

    def lock(self, area, state, password):
        if not self.secured(password):
            return PASSWORD
        if self.locks[area] in (PERM_LOCKED, PERM_UNLOCKED) and self.locks[area] != state:
            return LOCKED
        self.locks[area] = state
        return None


class Module:
    def __init__(self, tags, fd):
        self.tags = tags
        self.fd = fd
        self.q, self.session, self.target = 4, 0, 0
        self.powers = "1A30R30W1E"
        self.hop_table = "916800/918000/919200/920400/920600/920800"
        self.inventory = False
        self.filter = None           # (bank, start bit, length bits, value, inverted)
        self.filter_enabled = False
        self.embedded = None         # (password, bank, word, count)
        self.embedded_enabled = False

    def send(self, frame):
        try:
            os.write(self.fd, frame)
        except BlockingIOError:
            pass  # nobody reads the device: the frame is lost, as on a real line

    def reply(self, command, value, ok=True):
        self.send(REPLY_HEAD + (command + value + (ACK if ok else NAK)).encode("ascii") + CMD_TAIL)

    def handle(self, text):
        command, data = text[:6], text[6:]
        handler = getattr(self, "cmd_" + command, None)
        if handler is None:
            self.reply(command, "9", ok=False)
            return
        try:
            result = handler(data)
        except (ValueError, IndexError):
            result = (False, "9")
        ok, value = result if isinstance(result, tuple) else (True, result)
        self.reply(command, value, ok)

    def setting(self, name, data, low, high):
        if data == "*":
            return str(getattr(self, name))
        value = int(data)
        if not low <= value <= high:
            return False, "9"
        setattr(self, name, value)
        return data

    def cmd_QRYSYS(self, data):
        return "URF520-STANDIN-1.0"

    def cmd_URFGQV(self, data):
        return self.setting("q", data, 0, 15)

    def cmd_URFGSE(self, data):
        return self.setting("session", data, 0, 3)

    def cmd_URFGTA(self, data):
        return self.setting("target", data, 0, 3)

    def cmd_URFAPW(self, data):
        if data != "*":
            antennas = re.findall(r"(\d+)A(\d+)R(\d+)W([01])E", data)
            if not antennas or "".join("%sA%sR%sW%sE" % a for a in antennas) != data \
                    or any(not 0 <= int(p) <= 33 for a in antennas for p in a[1:3]):
                return False, "9"
            self.powers = data
        return self.powers

    def cmd_URFHPE(self, data):
        if data != "*":
            self.hop_table = "/".join(str(int(f)) for f in data.split("/"))
        return self.hop_table

    def cmd_URFIST(self, data):
        self.inventory = data == "1"
        return data

    def cmd_URFIFP(self, data):
        m = FILTER.match(data)
        rest = data[m.end():]
        if rest not in ("0R", "1R"):
            return False, "9"
        self.filter = (FILTER_BANKS[int(m.group(3))], int(m.group(4)), int(m.group(5)),
                       bytes.fromhex(m.group(6)), rest == "1R")
        return ""

    def cmd_URFITF(self, data):
        self.filter_enabled = data == "1"
        return data

    def cmd_URFIRP(self, data):
        m = re.fullmatch(r"([0-9A-Fa-f]{8})W([0-3])M(\d+)P(\d+)L", data)
        self.embedded = (bytes.fromhex(m.group(1)), int(m.group(2)), int(m.group(3)), int(m.group(4)))
        return ""

    def cmd_URFIER(self, data):
        self.embedded_enabled = data == "1"
        return data

    def select(self, data):
        """The first live tag that the filter clause selects, its password, and the rest of the data."""
        m = FILTER.match(data)
        bank, start, length = FILTER_BANKS[int(m.group(3))], int(m.group(4)), int(m.group(5))
        for tag in self.tags:
            if not tag.killed and tag.matches(bank, start, length, bytes.fromhex(m.group(6))):
                return tag, bytes.fromhex(m.group(1)), data[m.end():]
        return None, None, data[m.end():]

    def cmd_URFTRD(self, data):
        tag, password, detail = self.select(data)
        bank, word, count = map(int, re.fullmatch(r"([0-3])X(\d+)Y(\d+)Z\d+T\d+N", detail).groups())
        if tag is None:
            return False, NO_TAG
        memory, error = tag.read(bank, word, count, password)
        return (False, error) if error else memory.hex().upper()

    def cmd_URFTWR(self, data):
        tag, password, detail = self.select(data)
        m = re.fullmatch(r"([0-3])X(\d+)Y([0-9A-Fa-f]+)Z\d+T\d+N", detail)
        if tag is None:
            return False, NO_TAG
        error = tag.write(int(m.group(1)), int(m.group(2)), bytes.fromhex(m.group(3)), password)
        return (False, error) if error else ""

    def cmd_URFTLK(self, data):
        tag, password, detail = self.select(data)
        area, operator = map(int, re.fullmatch(r"([0-3])X([0-3])Y\d+T\d+N", detail).groups())
        if tag is None:
            return False, NO_TAG
        error = tag.lock(LOCK_AREAS[area], LOCK_OPERATORS[operator], password)
        return (False, error) if error else ""

    def cmd_URFTKL(self, data):
        tag, password, detail = self.select(data)
        if not re.fullmatch(r"\d+T\d+N", detail):
            return False, "9"
        if tag is None:
            return False, NO_TAG
        if tag.kill == b"\0\0\0\0" or password != tag.kill:
            return False, PASSWORD
        tag.killed = True
        return ""

    def report(self, tag):
        fields = [(4, tag.epc), (8, bytes(tag.banks[1][2:4])), (9, (tag.rssi & 0xFF).to_bytes(1, "big")),
                  (10, b"\x01"), (14, b"\x01")]
        if self.embedded_enabled and self.embedded:
            password, bank, word, count = self.embedded
            memory, error = tag.read(bank, word, count, password)
            if memory is not None:
                fields.append((0xF0, memory[:64]))
        payload = b"\x01" + b"".join(bytes([kind, len(value)]) + value for kind, value in fields)
        frame = DATA_HEAD + len(payload).to_bytes(2, "big") + payload
        xor = 0
        for byte in frame:
            xor ^= byte
        self.send(frame + bytes([xor]))

    def inventory_round(self):
        for tag in self.tags:
            if tag.killed:
                continue
            if self.filter_enabled and self.filter:
                bank, start, length, value, inverted = self.filter
                if tag.matches(bank, start, length, value) == inverted:
                    continue
            self.report(tag)


def make_raw(fd):
    attrs = termios.tcgetattr(fd)
    attrs[0] &= ~(termios.IGNBRK | termios.BRKINT | termios.PARMRK | termios.ISTRIP | termios.INLCR
                  | termios.IGNCR | termios.ICRNL | termios.IXON | termios.IXOFF)
    attrs[1] &= ~termios.OPOST
    attrs[2] = (attrs[2] & ~(termios.CSIZE | termios.PARENB)) | termios.CS8
    attrs[3] &= ~(termios.ECHO | termios.ECHONL | termios.ICANON | termios.ISIG | termios.IEXTEN)
    attrs[6][termios.VMIN], attrs[6][termios.VTIME] = 1, 0
    termios.tcsetattr(fd, termios.TCSANOW, attrs)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("tags", help="JSON file with the tags in the field")
    parser.add_argument("--link", required=True, help="path at which to link the device")
    args = parser.parse_args()
    with open(args.tags) as f:
        tags = [Tag(spec) for spec in json.load(f)]

    master, slave = pty.openpty()
    make_raw(slave)
    os.set_blocking(master, False)
    if os.path.islink(args.link):
        os.unlink(args.link)
    os.symlink(os.ttyname(slave), args.link)
    atexit.register(lambda: os.path.islink(args.link) and os.unlink(args.link))
    signal.signal(signal.SIGTERM, lambda *_: sys.exit(0))
    print("ready " + args.link, flush=True)

    module = Module(tags, master)
    buffer = b""
    next_round = time.monotonic()
    while True:
        readable, _, _ = select.select([master], [], [], ROUND_SECONDS / 4)
        if readable:
            try:
                buffer += os.read(master, 4096)
            except BlockingIOError:
                pass
        while True:
            start = buffer.find(CMD_HEAD)
            end = buffer.find(CMD_TAIL, start + len(CMD_HEAD) + 1) if start >= 0 else -1
            if end < 0:
                buffer = buffer[start:] if start >= 0 else b""
                break
            module.handle(buffer[start + len(CMD_HEAD) + 1:end].decode("ascii", "replace"))
            buffer = buffer[end + len(CMD_TAIL):]
        if module.inventory and time.monotonic() >= next_round:
            module.inventory_round()
            next_round = time.monotonic() + ROUND_SECONDS


if __name__ == "__main__":
    main()
