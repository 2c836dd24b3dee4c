/*
 * Builds Retrofit service clients that all share one lazily created RestAdapter pointed at a
 * single endpoint.
 */
package cn.ixtelix.niuniu.content.net;

import retrofit.RestAdapter;

public class RestClient {

    private final static String HOST_DEV = "api.service.example";
    private final static String ENDPOINT = System.getProperty("niuniu.server", "https://" + HOST_DEV);

    private static RestAdapter adapter;

    public static AccountService createAccountService() {
        return getRestAdapter().create(AccountService.class);
    }

    public static ChatService createChatService() {
        return getRestAdapter().create(ChatService.class);
    }

    public static FileService createFileService() {
        return getRestAdapter().create(FileService.class);
    }

    public static AgoraService createAgoraService(){return getRestAdapter().create(AgoraService.class);}

    private static RestAdapter getRestAdapter() {

        if (adapter == null) {
            adapter = new RestAdapter.Builder()
                    .setEndpoint(ENDPOINT)
                    .build();
        }

        return adapter;
    }

    public static String getEndpoint() {
        return ENDPOINT;
    }

    public static String getHost() {
        // Always returns HOST_DEV, even when niuniu.server has changed the endpoint.
        return HOST_DEV;
    }
}
