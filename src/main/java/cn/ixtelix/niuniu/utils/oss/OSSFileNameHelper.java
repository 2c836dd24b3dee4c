package cn.ixtelix.niuniu.utils.oss;

import java.util.UUID;

/**
 * Object names for uploads; a new one per call, so no upload overwrites another.
 */
public class OSSFileNameHelper {

    public static String createPdfFileName(String userId) {
        return "pdf_" + userId + "_" + UUID.randomUUID().toString().replace("-", "") + ".pdf";
    }
}
