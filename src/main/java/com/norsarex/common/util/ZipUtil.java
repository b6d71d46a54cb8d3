/*
 * Converts between raw bytes and GZIP-compressed protobuf ByteStrings. Zipping compresses in
 * memory and copies the result once into a ByteString, and unzipping streams the data back in 4 KB
 * chunks.
 */
package com.norsarex.common.util;

import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZIP 压缩与解压数据包
 */
public class ZipUtil {

    public static ByteString zipByteArray(byte[] src) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(bos);
        gos.write(src);
        // close finishes compression and writes the GZIP trailer. Reading bos before this gives an
        // incomplete stream.
        gos.close();
        return ByteString.copyFrom(bos.toByteArray());
    }

    /**
     * @return 解压后的数据，没有数据时为空数组
     */
    public static byte[] unzipByteArray(ByteString src) throws IOException {
        // Empty input gives an empty array instead of reaching GZIPInputStream, which would throw
        // on the missing header.
        if (src.isEmpty())
            return new byte[0];
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPInputStream gis = new GZIPInputStream(src.newInput());
        try {
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = gis.read(buf)) > 0; )
                bos.write(buf, 0, n);
        } finally {
            gis.close();
        }
        return bos.toByteArray();
    }
}
