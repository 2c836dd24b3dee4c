package cn.ixtelix.niuniu.utils.oss;

import java.util.UUID;

/**
 * Object names for uploads, in a folder per kind; a new one per call, so no upload overwrites
 * another.
 */
public class OSSFileNameHelper {

    public static String createPdfFileName(String userId) {
        return "pdf/" + userId + "_" + UUID.randomUUID().toString().replace("-", "") + ".pdf";
    }
}
