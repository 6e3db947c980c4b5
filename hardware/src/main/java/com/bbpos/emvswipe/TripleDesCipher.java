/*
 * Decrypts data with a Triple DES key of 8, 16 or 24 bytes, widening shorter keys to 24 bytes
 * first, and returns the plaintext or null when the cipher setup or decryption throws.
 */
package com.bbpos.emvswipe;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

class TripleDesCipher {
  /**
   * An 8-byte key fills all three 8-byte thirds, a 16-byte key is laid out as first half, second
   * half, first half, and a 24-byte key is copied as is.
   */
  private static byte[] expandKey(byte[] keyBytes) {
    byte[] deKeyBytes = new byte[24];
    if (keyBytes.length == 8) {
      for (int i = 0; i < 8; i++) {
        deKeyBytes[0 + i] = keyBytes[i];
        deKeyBytes[8 + i] = keyBytes[i];
        deKeyBytes[16 + i] = keyBytes[i];
      }
    } else if (keyBytes.length == 16) {
      for (int i = 0; i < 8; i++) {
        deKeyBytes[0 + i] = keyBytes[i];
        deKeyBytes[8 + i] = keyBytes[8 + i];
        deKeyBytes[16 + i] = keyBytes[i];
      }
    } else if (keyBytes.length == 24) {
        for (int i = 0; i < 24; i++) {
          deKeyBytes[i] = keyBytes[i];
        }
    }

    return deKeyBytes;
  }

  public static byte[] decrypt(byte[] cipherText, byte[] key) {
    // The cipher's transformation name is assembled from three byte arrays held by other classes,
    // in this order, and the key algorithm name from the first six bytes of the first array.
    byte[] algo = new byte[21];
    System.arraycopy(SwipeSession.prefix, 0, algo, 0, SwipeSession.prefix.length);
    System.arraycopy(EmvSwipeController.middle, 0, algo, SwipeSession.prefix.length, EmvSwipeController.middle.length);
    System.arraycopy(AudioPlayer.suffix, 0, algo, SwipeSession.prefix.length + EmvSwipeController.middle.length, AudioPlayer.suffix.length);

    byte[] keyAlgorithm = new byte[7];
    System.arraycopy(SwipeSession.prefix, 0, keyAlgorithm, 0, keyAlgorithm.length-1);

    SecretKeySpec key_spec = new SecretKeySpec(expandKey(key), new String(keyAlgorithm));
    Cipher cipher;
    try {
      cipher = Cipher.getInstance(new String(algo));
      cipher.init(Cipher.DECRYPT_MODE, key_spec);
      byte[] plainText = cipher.doFinal(cipherText);
      // Starting at index 8 leaves the first block exactly as the cipher produced it.
      for (int i = 8; i < plainText.length; i++) // XOR each block with the previous ciphertext block
        plainText[i] ^= cipherText[i - 8];
      return plainText;
    } catch (NoSuchPaddingException e) {
    } catch (NoSuchAlgorithmException e) {
    } catch (InvalidKeyException e) {
    } catch (BadPaddingException e) {
    } catch (IllegalBlockSizeException e) {
    }
    // Reached whenever one of the caught exceptions occurs, so callers must check for null.
    return null;
  }
}
