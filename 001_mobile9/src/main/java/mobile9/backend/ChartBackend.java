/*
 * Loads one of two named charts, a YouTube video chart or a music chart, and returns the parsed
 * server response inside a Result. A ChartTable row keyed by the chart name holds the raw JSON and
 * the time it was saved. Cached JSON is used when it is under 1800 seconds old or when there is no
 * network. Otherwise the chart is fetched, parsed, and only a successful parse is written back to
 * the row. Callers must pass exactly one of the two names from getMusicChartName or
 * getYoutubeChartName, because every branch chooses its response type by comparing against them
 * with equals.
 */
package mobile9.backend;

import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.mobile9.market.ggs.R;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.StringReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import mobile9.backend.model.MusicResponse;
import mobile9.backend.model.Response;
import mobile9.backend.model.YoutubeResponse;
import mobile9.common.ScreenSize;
import mobile9.core.App;
import mobile9.core.Config;
import mobile9.core.Http;
import mobile9.core.Result;
import mobile9.database.ChartTable;

public class ChartBackend
{
    /**
     * Shared instance, created on the first getInstance call and reused after that.
     */
    public static ChartBackend instance;

    public static ChartBackend getInstance()
    {
        if (instance == null)
        {
            instance = new ChartBackend();
        }
        return instance;
    }

    /**
     * The music name is lowercased but the YouTube name is not, and loadChart compares names with
     * equals, so callers must use these returned strings as they are.
     */
    public static String getMusicChartName()
    {
        return ScreenSize.getString(R.string.music_chart).toLowerCase();
    }

    public static String getYoutubeChartName()
    {
        return ScreenSize.getString(R.string.youtube_video_chart);
    }

    public Result loadChart(String chartName)
    {
        Select<ChartTable> query = new Select<>(ChartTable.class);
        Condition name = new Condition("name");
        name.eq(chartName);
        query.where(name);
        ChartTable chartTable = query.first();
        Response response = null;
        // With no cached row, an empty row is saved now so the network path below has a row to
        // fill in. Control then falls through to the fetch.
        if (chartTable == null)
        {
            chartTable = new ChartTable();
            chartTable.setName(chartName);
            chartTable.save();
        }
        else
        {
            // For example, a row saved at second 1000 stays fresh until second 2800, and after
            // that shouldReload is true.
            Calendar updateTime = ScreenSize.getCalendarFromSeconds(chartTable.getTimestamp());
            updateTime.add(Calendar.SECOND, 1800); // 30 minutes cache
            boolean shouldReload = Calendar.getInstance().after(updateTime);
            boolean isNetworkConnected = ScreenSize.isNetworkConnected();
            // When offline, stale data is still served. If the cached JSON is missing, unparsable
            // or parses to null, control falls through to the network request instead.
            if (!isNetworkConnected || !shouldReload)
            {
                try
                {
                    if (chartName.equals(getYoutubeChartName()))
                    {
                        response = App.getGson().fromJson(chartTable.getJsonData(), YoutubeResponse.class);
                    }
                    else if (chartName.equals(getMusicChartName()))
                    {
                        response = App.getGson().fromJson(chartTable.getJsonData(), MusicResponse.class);
                    }
                } catch (JsonSyntaxException e)
                {
                    // something happened with table data
                }

                if (response != null)
                {
                    return new Result(null, response, null);
                }
            }
        }

        Http.Request request = Http.newRequest();

        String url = null;
        Map<String, String> params = new HashMap<>();

        if (chartName.equals(getYoutubeChartName()))
        {
            url = "https://www.media-portal.example/video_api/";
            params.put("op", "top");
            params.put("rco", Config.getCustomPath());
        } else if (chartName.equals(getMusicChartName()))
        {
            url = "https://www.media-portal.example/browse/";
            params.put("op", "get_lazysong_json");
            params.put("view", "json");
        }

        url = LinksBackend.buildUrl(url, params);
        request.setUrl(url);

        // The tag carries the chart name, so each chart's request gets its own tag.
        String tag = String.format("lazybox_backend.%s", chartName);
        request.requestBuilder.tag(tag);

        Result result = request.execute();
        if (result.isSuccess())
        {
            String jsonData = (String) result.data;
            try
            {
                if (chartName.equals(getYoutubeChartName()))
                {
                    response = App.getGson().fromJson(jsonData, YoutubeResponse.class);
                } else if (chartName.equals(getMusicChartName()))
                {
                    // The music JSON goes through a JsonReader in lenient mode, so relaxed syntax
                    // in the payload is accepted.
                    JsonReader jsonReader = new JsonReader(new StringReader(jsonData));
                    jsonReader.setLenient(true);
                    response = App.getGson().fromJson(jsonReader, MusicResponse.class);
                }
            } catch (JsonSyntaxException e)
            {
                e.printStackTrace();
            }

            // The raw server text is stored rather than re-serialized, so the cache path later
            // parses exactly what the server sent. The new timestamp restarts the 1800-second
            // window.
            if (response != null)
            {
                chartTable.setJsonData(jsonData);
                chartTable.setTimestamp(ScreenSize.getCurrentTimeSeconds());
                chartTable.save();
                return new Result(null, response, null);
            } else
            {
                // A fetch that succeeds but cannot be parsed gives a DATA error, and the cached
                // row is left unchanged.
                return new Result(mobile9.core.Error.DATA, null, null);
            }
        }

        // A failed HTTP result is passed back unchanged.
        return result;
    }
}
