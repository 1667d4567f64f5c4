/*
 * Encrypts and decrypts strings with AES in CBC mode. The key comes from a private "key" file,
 * read again on every call. The IV comes from an "iv" file, read once. Ciphertext is passed around
 * as Base64 text, and without a key both directions return null.
 */
package com.telnolin.myutils.utils

import android.util.Base64
import com.telnolin.myutils.BaseConstant
import java.io.File
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * key 不写在代码里：从应用私有目录下的 "key" 文件读取（16、24 或 32 字节），没有时不加密
 */
object AESUtils {

    /**
     * Read again on each access, so a key file written later takes effect at once. A missing file
     * gives an empty string, which makes both encrypt and decrypt return null.
     */
    private val key get() = File(BaseConstant.application.filesDir, "key").takeIf { it.exists() }?.readText().orEmpty()
    // iv 从应用私有目录下的 "iv" 文件读取
    private val iv by lazy {
        // Read on first use and then cached. Its bytes must be 16 long for CBC, or cipher init
        // throws.
        File(BaseConstant.application.filesDir, "iv").readText().toByteArray()
    }

    const val AES_CFB = "AES/CFB/PKCS5Padding"
    const val AES_CBC = "AES/CBC/PKCS5Padding"
    const val AES_ECB = "AES/ECB/PKCS5Padding"

    /**
     * True only for null or an empty String; a value of any other type is never empty.
     */
    fun isEmpty(str: Any?): Boolean {
        return str == null || "" == str
    }

    fun getBytes(str: String): ByteArray? = if (isEmpty(str)) null else str.toByteArray(StandardCharsets.UTF_8)

    fun getSecretKeySpec(key: String) = SecretKeySpec(key.toByteArray(), "AES")

    fun encrypt(text: String): String? {
        if (isEmpty(text) || isEmpty(key)) return null
        return try {
            val cipher = Cipher.getInstance(AES_CBC)
            cipher.init(Cipher.ENCRYPT_MODE, getSecretKeySpec(key), IvParameterSpec(iv))
            // The DEFAULT flag puts line breaks into the output, and decrypt's Base64.decode
            // accepts them.
            Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.DEFAULT)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }

    fun decrypt(text: String?): String? {
        if (isEmpty(text) || isEmpty(key)) return null
        // This sits outside the try, so malformed Base64 surfaces as an unwrapped
        // IllegalArgumentException.
        val textByte = Base64.decode(text, Base64.DEFAULT)
        return try {
            val cipher = Cipher.getInstance(AES_CBC)
            cipher.init(Cipher.DECRYPT_MODE, getSecretKeySpec(key), IvParameterSpec(iv))
            val doFinal = cipher.doFinal(textByte)
            String(doFinal, StandardCharsets.UTF_8)
        } catch (e: Exception) {
            throw RuntimeException(e)
        }
    }
}
