/*
 * 登录页脚本。BizLoginPage 只接受口令摘要：PASSWORD = MD5(MD5(MD5(MD5(STAFF_PASSWD))))，
 * STAFF_PASSWD 是库中口令的形式 Encryptor.fnEncrypt(明文, 密钥)（3DES/ECB/PKCS5，大写十六进制），
 * MD5 为小写十六进制（MD5Util.hexdigest；hexdigest_3 即三次）。本脚本从输入的明文算出同样的摘要，
 * 以 Ajax 方式提交 listener=login，成功后进入首页，失败时显示服务端的提示。
 */
var Login = (function () {

    // SecurityBean.queryStaff 加密口令所用的密钥
    var KEY = 'ENCRYPTION_KEY_PLACEHOLDER';

    function utf8(text) {
        var s = unescape(encodeURIComponent(text)), bytes = [];
        for (var i = 0; i < s.length; i++) {
            bytes.push(s.charCodeAt(i));
        }
        return bytes;
    }

    function hex(bytes, upper) {
        var h = '';
        for (var i = 0; i < bytes.length; i++) {
            h += (bytes[i] < 16 ? '0' : '') + bytes[i].toString(16);
        }
        return upper ? h.toUpperCase() : h;
    }

    // ------------------------------------------------------------ MD5 (RFC 1321)

    var MD5_S = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21];
    var MD5_K = [];
    for (var k = 0; k < 64; k++) {
        MD5_K[k] = Math.floor(Math.abs(Math.sin(k + 1)) * 4294967296) | 0;
    }

    function md5(text) {
        var m = utf8(text), bits = m.length * 8, i;
        m.push(0x80);
        while (m.length % 64 != 56) {
            m.push(0);
        }
        for (i = 0; i < 8; i++) {
            m.push(i < 4 ? (bits >>> (8 * i)) & 0xff : 0);
        }
        var h = [0x67452301, 0xefcdab89 | 0, 0x98badcfe | 0, 0x10325476];
        for (var off = 0; off < m.length; off += 64) {
            var w = [];
            for (i = 0; i < 16; i++) {
                w[i] = m[off + 4 * i] | (m[off + 4 * i + 1] << 8) | (m[off + 4 * i + 2] << 16) | (m[off + 4 * i + 3] << 24);
            }
            var a = h[0], b = h[1], c = h[2], d = h[3];
            for (i = 0; i < 64; i++) {
                var f, g, round = i >> 4;
                if (round == 0) {
                    f = (b & c) | (~b & d);
                    g = i;
                } else if (round == 1) {
                    f = (d & b) | (~d & c);
                    g = (5 * i + 1) % 16;
                } else if (round == 2) {
                    f = b ^ c ^ d;
                    g = (3 * i + 5) % 16;
                } else {
                    f = c ^ (b | ~d);
                    g = (7 * i) % 16;
                }
                var s = MD5_S[round * 4 + i % 4], t = (a + f + MD5_K[i] + w[g]) | 0;
                a = d;
                d = c;
                c = b;
                b = (b + ((t << s) | (t >>> (32 - s)))) | 0;
            }
            h[0] = (h[0] + a) | 0;
            h[1] = (h[1] + b) | 0;
            h[2] = (h[2] + c) | 0;
            h[3] = (h[3] + d) | 0;
        }
        var out = [];
        for (i = 0; i < 16; i++) {
            out.push((h[i >> 2] >>> (8 * (i % 4))) & 0xff);
        }
        return hex(out, false);
    }

    // ------------------------------------------------------------ DES (FIPS 46-3), bit arrays

    var IP = [58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4, 62, 54, 46, 38, 30, 22, 14, 6,
        64, 56, 48, 40, 32, 24, 16, 8, 57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
        61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7];
    var FP = [40, 8, 48, 16, 56, 24, 64, 32, 39, 7, 47, 15, 55, 23, 63, 31, 38, 6, 46, 14, 54, 22, 62, 30,
        37, 5, 45, 13, 53, 21, 61, 29, 36, 4, 44, 12, 52, 20, 60, 28, 35, 3, 43, 11, 51, 19, 59, 27,
        34, 2, 42, 10, 50, 18, 58, 26, 33, 1, 41, 9, 49, 17, 57, 25];
    var E = [32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
        16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1];
    var P = [16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10, 2, 8, 24, 14, 32, 27, 3, 9,
        19, 13, 30, 6, 22, 11, 4, 25];
    var PC1 = [57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18, 10, 2, 59, 51, 43, 35, 27, 19, 11, 3,
        60, 52, 44, 36, 63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22, 14, 6, 61, 53, 45, 37,
        29, 21, 13, 5, 28, 20, 12, 4];
    var PC2 = [14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
        41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32];
    var SHIFTS = [1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1];
    var SBOX = [
        [14, 4, 13, 1, 2, 15, 11, 8, 3, 10, 6, 12, 5, 9, 0, 7, 0, 15, 7, 4, 14, 2, 13, 1, 10, 6, 12, 11, 9, 5, 3, 8,
            4, 1, 14, 8, 13, 6, 2, 11, 15, 12, 9, 7, 3, 10, 5, 0, 15, 12, 8, 2, 4, 9, 1, 7, 5, 11, 3, 14, 10, 0, 6, 13],
        [15, 1, 8, 14, 6, 11, 3, 4, 9, 7, 2, 13, 12, 0, 5, 10, 3, 13, 4, 7, 15, 2, 8, 14, 12, 0, 1, 10, 6, 9, 11, 5,
            0, 14, 7, 11, 10, 4, 13, 1, 5, 8, 12, 6, 9, 3, 2, 15, 13, 8, 10, 1, 3, 15, 4, 2, 11, 6, 7, 12, 0, 5, 14, 9],
        [10, 0, 9, 14, 6, 3, 15, 5, 1, 13, 12, 7, 11, 4, 2, 8, 13, 7, 0, 9, 3, 4, 6, 10, 2, 8, 5, 14, 12, 11, 15, 1,
            13, 6, 4, 9, 8, 15, 3, 0, 11, 1, 2, 12, 5, 10, 14, 7, 1, 10, 13, 0, 6, 9, 8, 7, 4, 15, 14, 3, 11, 5, 2, 12],
        [7, 13, 14, 3, 0, 6, 9, 10, 1, 2, 8, 5, 11, 12, 4, 15, 13, 8, 11, 5, 6, 15, 0, 3, 4, 7, 2, 12, 1, 10, 14, 9,
            10, 6, 9, 0, 12, 11, 7, 13, 15, 1, 3, 14, 5, 2, 8, 4, 3, 15, 0, 6, 10, 1, 13, 8, 9, 4, 5, 11, 12, 7, 2, 14],
        [2, 12, 4, 1, 7, 10, 11, 6, 8, 5, 3, 15, 13, 0, 14, 9, 14, 11, 2, 12, 4, 7, 13, 1, 5, 0, 15, 10, 3, 9, 8, 6,
            4, 2, 1, 11, 10, 13, 7, 8, 15, 9, 12, 5, 6, 3, 0, 14, 11, 8, 12, 7, 1, 14, 2, 13, 6, 15, 0, 9, 10, 4, 5, 3],
        [12, 1, 10, 15, 9, 2, 6, 8, 0, 13, 3, 4, 14, 7, 5, 11, 10, 15, 4, 2, 7, 12, 9, 5, 6, 1, 13, 14, 0, 11, 3, 8,
            9, 14, 15, 5, 2, 8, 12, 3, 7, 0, 4, 10, 1, 13, 11, 6, 4, 3, 2, 12, 9, 5, 15, 10, 11, 14, 1, 7, 6, 0, 8, 13],
        [4, 11, 2, 14, 15, 0, 8, 13, 3, 12, 9, 7, 5, 10, 6, 1, 13, 0, 11, 7, 4, 9, 1, 10, 14, 3, 5, 12, 2, 15, 8, 6,
            1, 4, 11, 13, 12, 3, 7, 14, 10, 15, 6, 8, 0, 5, 9, 2, 6, 11, 13, 8, 1, 4, 10, 7, 9, 5, 0, 15, 14, 2, 3, 12],
        [13, 2, 8, 4, 6, 15, 11, 1, 10, 9, 3, 14, 5, 0, 12, 7, 1, 15, 13, 8, 10, 3, 7, 4, 12, 5, 6, 11, 0, 14, 9, 2,
            7, 11, 4, 1, 9, 12, 14, 2, 0, 6, 10, 13, 15, 3, 5, 8, 2, 1, 14, 7, 4, 10, 8, 13, 15, 12, 9, 0, 3, 5, 6, 11]];

    function permute(bits, table) {
        var out = [];
        for (var i = 0; i < table.length; i++) {
            out.push(bits[table[i] - 1]);
        }
        return out;
    }

    function toBits(bytes) {
        var bits = [];
        for (var i = 0; i < bytes.length; i++) {
            for (var j = 7; j >= 0; j--) {
                bits.push((bytes[i] >> j) & 1);
            }
        }
        return bits;
    }

    function toBytes(bits) {
        var bytes = [];
        for (var i = 0; i < bits.length; i += 8) {
            var b = 0;
            for (var j = 0; j < 8; j++) {
                b = (b << 1) | bits[i + j];
            }
            bytes.push(b);
        }
        return bytes;
    }

    function subkeys(key8) {
        var cd = permute(toBits(key8), PC1), c = cd.slice(0, 28), d = cd.slice(28), keys = [];
        for (var r = 0; r < 16; r++) {
            for (var n = 0; n < SHIFTS[r]; n++) {
                c.push(c.shift());
                d.push(d.shift());
            }
            keys.push(permute(c.concat(d), PC2));
        }
        return keys;
    }

    function des(bits, keys, decrypt) {
        var b = permute(bits, IP), l = b.slice(0, 32), r = b.slice(32);
        for (var round = 0; round < 16; round++) {
            var key = keys[decrypt ? 15 - round : round], e = permute(r, E), f = [];
            for (var j = 0; j < 8; j++) {
                var x = [];
                for (var i = 0; i < 6; i++) {
                    x.push(e[6 * j + i] ^ key[6 * j + i]);
                }
                var v = SBOX[j][(x[0] * 2 + x[5]) * 16 + x[1] * 8 + x[2] * 4 + x[3] * 2 + x[4]];
                f.push((v >> 3) & 1, (v >> 2) & 1, (v >> 1) & 1, v & 1);
            }
            f = permute(f, P);
            var next = [];
            for (var n = 0; n < 32; n++) {
                next.push(l[n] ^ f[n]);
            }
            l = r;
            r = next;
        }
        return permute(r.concat(l), FP);
    }

    /** Encryptor.fnEncrypt：3DES（加密-解密-加密，24 字节密钥）/ECB/PKCS5，大写十六进制。 */
    function encrypt(plain, key) {
        var kb = utf8(key), k24 = [];
        for (var i = 0; i < 24; i++) {
            k24.push(kb[i % kb.length]);
        }
        var k1 = subkeys(k24.slice(0, 8)), k2 = subkeys(k24.slice(8, 16)), k3 = subkeys(k24.slice(16, 24));
        var data = utf8(plain), pad = 8 - data.length % 8, out = [];
        for (i = 0; i < pad; i++) {
            data.push(pad);
        }
        for (i = 0; i < data.length; i += 8) {
            var bits = toBits(data.slice(i, i + 8));
            out = out.concat(toBytes(des(des(des(bits, k1, false), k2, true), k3, false)));
        }
        return hex(out, true);
    }

    /** 登录时提交的口令摘要。 */
    function digest(plain) {
        return md5(md5(md5(md5(encrypt(plain, KEY)))));
    }

    function submit(form) {
        var message = document.getElementById('loginMessage');
        var plain = document.getElementById('PASSWD_TEXT').value;
        var body = 'ajax=true&STAFF_ID=' + encodeURIComponent(form.STAFF_ID.value)
            + '&PASSWORD=' + (plain ? digest(plain) : '');
        var xhr = new XMLHttpRequest();
        xhr.open('POST', form.getAttribute('action'), true);
        xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
        xhr.onreadystatechange = function () {
            if (xhr.readyState != 4) {
                return;
            }
            var answer = null;
            try {
                answer = JSON.parse(xhr.responseText).context;
            } catch (e) {
                answer = null;
            }
            if (answer && answer.X_RESULTCODE == '0') {
                location.href = '?service=page/Home';
            } else {
                message.textContent = answer ? answer.X_RESULTINFO : '登录失败（HTTP ' + xhr.status + '）';
            }
        };
        message.textContent = '';
        xhr.send(body);
        return false;
    }

    return { digest: digest, encrypt: encrypt, md5: md5, submit: submit };
})();
