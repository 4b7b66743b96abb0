/*
 * Adapts AESCipher to the Document.PDFStream callbacks so a PDF viewer can read an encrypted file
 * as plain bytes. open must succeed before any other call, since every later call goes to the one
 * AESCipher it creates. Errors are logged and turned into 0 rather than thrown.
 */
package com.velvebex.viewer.pdf;

import android.util.Log;

import com.velvebex.viewer.util.AESCipher;
import com.radaee.pdf.Document;

/**
 * Document stream for the Document Java layer. It reads an encrypted PDF file through {@link AESCipher}.
 */
public class PDFFileDecryptStream implements Document.PDFStream {
    private AESCipher aesCipher;
    /**
     * Returns false on any failure to open the file or to set up the cipher, such as a missing
     * file.
     */
    public boolean open(String key, String file_path) {
        try {
            aesCipher = new AESCipher(key, file_path, "r");

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void close() {
        try {
            aesCipher.close();
        } catch (Exception e) {
        }
        aesCipher = null;
    }

    public int get_size() {

        try {
            return (int) aesCipher.length();
        } catch (Exception e) {
            Log.d("get_size", e.getMessage());
        }

        return 0;
    }

    public int read(byte[] buffer) {
        try {
            int size = aesCipher.read(buffer);
            // AESCipher signals the end of data with -1, and this stream reports that as 0 bytes
            // read.
            if (size < 0)
                return 0;
            return size;
        } catch (Exception e) {
            Log.d("read", e.getMessage());
        }

        return 0;
    }

    /**
     * The stream is read-only: writes store nothing and writeable reports false.
     */
    public int write(byte[] buffer) {
        return 0;
    }

    public boolean writeable() {
        return false;
    }

    public void seek(int pos) {
        try {
            aesCipher.seek(pos);
        } catch (Exception e) {
            Log.d("seek", e.getMessage());
        }
    }

    public int tell() {
        try {
            return (int) aesCipher.tell();
        } catch (Exception e) {
            Log.d("tell", e.getMessage());
        }

        return 0;
    }
}
