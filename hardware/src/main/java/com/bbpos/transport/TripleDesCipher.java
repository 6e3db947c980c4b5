/*
 * Decrypts whole 8-byte blocks with Triple DES. The key is widened to 24 bytes, the data is
 * decrypted in ECB mode without padding, and then each block is XORed with the previous ciphertext
 * block to give CBC output. Any cipher exception makes the result null.
 */
package com.bbpos.transport;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

// Triple DES decryption helper.
final class TripleDesCipher {
  final static byte[] magicKey = new byte[] {0, 0, 0, 0, 0, 0, 0, 0};

  /**
   * DESede needs 24 key bytes. An 8-byte key K becomes K|K|K, a 16-byte key K1|K2 becomes
   * K1|K2|K1, and a 24-byte key is copied as is.
   */
  private static byte[] expandKey(byte[] data) {
    byte[] result = new byte[24];

    if (data.length == 8) {
      // 8-byte key
      for (int i = 0; i < 8; i++) {
        result[i] = data[i];
        result[i + 8] = data[i];
        result[i + 16] = data[i];
      }
    } else if (data.length == 16) {
      // 16-byte key
      for (int i = 0; i < 8; i++) {
        result[i] = data[i];
        result[i + 8] = data[i + 8];
        result[i + 16] = data[i];
      }
    } else if (data.length == 24) {
      // 24-byte key
      for (int i = 0; i < 24; i++) {
        result[i] = data[i];
      }
    }

    return result;
  }

  protected static byte[] decrypt(byte[] data, byte[] key) {
    SecretKeySpec secretKey = new SecretKeySpec(TripleDesCipher.expandKey(key), "DESede");
    Cipher cipher;

    try {
      cipher = Cipher.getInstance("DESede/ECB/NoPadding");
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
      // NoPadding needs a data length that is a multiple of 8; for example, 16 bytes decrypt as
      // two blocks.
      byte[] result = cipher.doFinal(data);

      // CBC chaining with a zero IV: every byte after the first block is xored with the previous ciphertext block
      for (int i = 8; i < result.length; i++) {
        result[i] ^= data[i - 8];
      }

      return result;
    } catch (NoSuchPaddingException e) {
    } catch (NoSuchAlgorithmException e) {
    } catch (InvalidKeyException e) {
    } catch (BadPaddingException e) {
    } catch (IllegalBlockSizeException e) {
    }
    // Reached only when a cipher call throws, for example IllegalBlockSizeException for 12 bytes
    // of data, so callers must handle null.
    return null;
  }
}
