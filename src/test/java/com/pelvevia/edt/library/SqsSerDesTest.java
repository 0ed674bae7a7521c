/*
 * Checks that SqsSerDes.toS3Records returns one S3Record per Records entry, with object keys
 * URL-decoded.
 */
package com.pelvevia.edt.library;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SqsSerDesTest {

    @Test
    void readsEveryRecordAndDecodesKeys() throws Exception {
        S3Record[] records = SqsSerDes.toS3Records("{\"Records\":["
                + "{\"s3\":{\"bucket\":{\"name\":\"src\"},\"object\":{\"key\":\"in/a.csv\",\"size\":3}}},"
                + "{\"s3\":{\"bucket\":{\"name\":\"src\"},\"object\":{\"key\":\"in/more+people%2C+2024.csv.gz\"}}}]}");
        assertEquals(2, records.length);
        assertEquals("src", records[0].bucket);
        assertEquals("in/a.csv", records[0].key);
        assertEquals("in/more people, 2024.csv.gz", records[1].key);
    }
}
