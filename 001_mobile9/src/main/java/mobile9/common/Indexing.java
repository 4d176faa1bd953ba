/*
 * Keeps one process-wide app-indexing client: initClient builds it once, startIndexing and
 * stopIndexing connect and disconnect it around starting and ending an Action, and
 * disconnectClient drops it. Calls before initClient, or after disconnectClient, do nothing.
 */
package mobile9.common;

import android.content.Context;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

public class Indexing
{
    private static GoogleApiClient apiClient = null;

    public static void initClient(Context ctx)
    {
        // A second call keeps the existing client and ignores the new Context.
        if (apiClient == null)
        {
            apiClient = new GoogleApiClient.Builder(ctx).addApi(AppIndex.API).build();
        }
    }

    public static void startIndexing(Action action)
    {
        if (apiClient != null)
        {
            apiClient.connect();
            AppIndex.AppIndexApi.start(apiClient, action);
        }
    }

    public static void stopIndexing(Action action)
    {
        if (apiClient != null)
        {
            AppIndex.AppIndexApi.end(apiClient, action);
            apiClient.disconnect();
        }
    }

    public static void disconnectClient()
    {
        if (apiClient != null)
        {
            apiClient.disconnect();
            // Clearing the field lets a later initClient build a fresh client.
            apiClient = null;
        }
    }
}
