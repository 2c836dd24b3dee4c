package cn.ixtelix.niuniu.content.model;

/**
 * Temporary upload credentials (STS token) returned by requestUploadFile, with the storage
 * endpoint and bucket the file goes to. Read by OSSHelper.createStsClient.
 */
public class STSAuthorizationModel {
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;
    private String expiration;
    private String endpoint;
    private String bucket;

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getExpiration() {
        return expiration;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getBucket() {
        return bucket;
    }
}
