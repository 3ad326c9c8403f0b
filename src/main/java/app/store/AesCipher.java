package app.store;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jobs.Obdaza;

/**
 * aes cipher operator
 */
public class AesCipher {
    /**
     * return the secret key value for aes encrypt.
     */
    private static String secretKey() {
        return Obdaza.getServerUrl().substring(40, 56);
    }

    public static String decrypt(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }

        byte[] decrypted = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey().getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            decrypted = cipher.doFinal(PackedBase64.decode(value));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (decrypted == null) {
            return null;
        }

        return new String(decrypted);
    }

    public static String encrypt(String value) {
        if (value == null || "".equals(value)) {
            return value;
        }

        byte[] encrypted = null;
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(secretKey().getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            encrypted = cipher.doFinal(value.getBytes("UTF-8"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (encrypted == null) {
            return null;
        }
        return PackedBase64.encode(encrypted);
    }

    /**
     * A simple Base64 like encoder which uses '!' and '~' instead of '+' and '/',
     * and '_' as padding.
     */
    public static class PackedBase64 {
        private static String encodeGroup(byte[] input, int offset) {
            int grouped = (input[offset] & 0xff) + ((input[offset + 1] & 0xff) << 8) + ((input[offset + 2] & 0xff) << 16);
            String encoded = "";
            for (int i = 0; i < 4; i++) {
                byte next = (byte) (grouped & 0b00111111);
                grouped >>= 6;

                if (next >= 0 && next < 26) {
                    encoded += (char) ('a' + next);
                } else if (next >= 26 && next < 36) {
                    encoded += (char) ('0' + next - 26);
                } else if (next >= 36 && next < 62) {
                    encoded += (char) ('A' + next - 36);
                } else if (next == 62) {
                    encoded += '!'; // use '!' instead of '+'
                } else if (next == 63) {
                    encoded += '~'; // use '~' instead of '/'
                }
            }
            return encoded;
        }

        public static String encode(byte[] input) {
            // note: raw bytes has a min granularity in byte level
            // the encoded might hava a min granularity at [3], cause input group by 3
            // 1. group counts is (n / 3), rounded up
            // 2. last group has 1 to 3 bytes
            // 3. append 1 or 2 zero to last group
            final int length = input.length;
            final int groupCounts = (length % 3 == 0) ? (length / 3) : (length / 3 + 1);

            String encoded = "";
            int index = 0;
            for (; index < groupCounts - 1; ++index) {
                encoded += encodeGroup(input, index * 3);
            }

            // fill relevant bytes with zeros in the buffer
            int restCounts = 3;
            byte[] lastGroup = new byte[restCounts];
            for (int i = (groupCounts - 1) * 3; i < length; ++i) {
                lastGroup[i - (groupCounts - 1) * 3] = input[i];
            }
            for (int i = length; i < groupCounts * 3; ++i) {
                lastGroup[i - (groupCounts - 1) * 3] = 0;
            }

            encoded += encodeGroup(lastGroup, 0);
            //count the actual bytes number and plus '_' in the end as every group has fixed length equally '4'
            for (int i = length; i < groupCounts * 3; ++i) {
                encoded += '_';
            }

            return encoded;
        }

        private static byte[] decodeGroup(byte[] src, int srcPos) {
            byte decoded[] = new byte[3];
            int accumulate = 0;
            int shift = 0;

            for (int i = 0; i < 4; ++i) {
                byte next = src[srcPos + i];
                if (next >= 'a' && next <= 'z') {
                    accumulate += ((next - 'a') << shift);
                } else if (next >= '0' && next <= '9') {
                    accumulate += ((next - '0' + 26) << shift);
                } else if (next >= 'A' && next <= 'Z') {
                    accumulate += ((next - 'A' + 36) << shift);
                } else if (next == '!') {
                    accumulate += (62 << shift); // use '!' instead of '+'
                } else if (next == '~') {
                    accumulate += (63 << shift); // use '~' instead of '/'
                }
                shift += 6;
            }

            for (int i = 0; i < 3; ++i) {
                decoded[i] = (byte) (accumulate & 0xff);
                accumulate >>= 8;
            }
            return decoded;
        }

        public static byte[] decode(String input) {
            // parse input
            byte[] bytes = input.getBytes();
            final int length = bytes.length;
            final int groupCounts = (length >> 2); // length / 4
            // each trailing '_' stands for one missing raw byte
            final int actualRawBytes = groupCounts * 3 - (length - 4 * groupCounts);

            // decode and middle group
            byte[] decoded = new byte[actualRawBytes];
            int nextGroup = 0;
            for (int i = 0; i < groupCounts - 1; ++i) {
                nextGroup = i << 2;
                final byte[] group_i = decodeGroup(bytes, nextGroup);
                for (int j = 0; j < 3; ++j) {
                    decoded[i * 3 + j] = group_i[j];
                }
            }

            // parse last group
            final byte[] lastGroup = decodeGroup(bytes, (groupCounts - 1) << 2);
            final int restBytes = actualRawBytes - 3 * (groupCounts - 1);

            for (int i = 0; i < restBytes; ++i) {
                decoded[(groupCounts - 1) * 3 + i] = lastGroup[i];
            }

            return decoded;
        }
    }
}
