/*
 * Hashes a file's whole contents, or a byte array, with a MessageDigest and returns the result as
 * uppercase hexadecimal. checkHashCode compares that text with an expected string. The algorithm
 * name goes straight to MessageDigest.getInstance, and null selects MD5. One digest instance is
 * reused by every call on the same handler.
 */
package com.norteren.apklib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashCodeHandler
{
        /**
         * MessageDigest.digest resets the instance after each call, so later hashes do not mix
         * with earlier ones.
         */
        protected MessageDigest digest;

        public HashCodeHandler(String algorithm) throws NoSuchAlgorithmException
        {
                if (algorithm == null)
                        algorithm = "MD5";
                digest = MessageDigest.getInstance(algorithm);
        }

        public boolean checkHashCode(File f, String code) throws IOException
        {
                // String.equals is case-sensitive, so the expected code must use uppercase hex
                // digits to match.
                return getHashCode(f).equals(code);
        }

        public String getHashCode(File f) throws IOException
        {
                // The whole file is loaded into memory, with its length cast to int.
                int size = (int) f.length();
                byte[] buf = new byte[size];
                FileInputStream inputStream = new FileInputStream(f);
                // Loops until the buffer is full, or until read returns zero or less.
                for (int pos = 0; pos < size;)
                {
                        int n;
                        try
                        {
                                n = inputStream.read(buf, pos, buf.length - pos);
                        } catch (Throwable e)
                        {
                                inputStream.close();
                                throw e;
                        }
                        if (n > 0)
                        {
                                pos += n;
                                continue;
                        }
                        break;
                }
                inputStream.close();

                return getHashCode(buf);
        }

        public String getHashCode(byte[] buf)
        {
                byte[] byteData = digest.digest(buf);
                StringBuffer sb = new StringBuffer();
                String hexDigits = "0123456789ABCDEF";
                char ch;
                for (int i = 0; i < byteData.length; i++)
                {
                        // Writes the high nibble first: the byte 0xAF becomes "AF". Masking after
                        // the shift drops the sign bits of negative bytes.
                        ch = hexDigits.charAt((byteData[i] >> 4) & 0x0F);
                        sb.append(ch);
                        ch = hexDigits.charAt(byteData[i] & 0x0F);
                        sb.append(ch);
                }
                return sb.toString();
        }

}
